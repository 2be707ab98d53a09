package org.mitatec;

/**
 * Thrown by DocConverter.buildPart when a processor failed; buildSection then aborts the section.
 */
public class ProcFailedException extends Exception {
}
