/*
 * Runs one external command as a child process and reports on it: output lines go to a callback
 * and to lines, error lines to another callback, and a sampler thread updates CPU figures about
 * every 100 ms. Each wrapper takes the next id from a static counter and stays in a static running
 * list from construction until run() returns, so get(id) can find it. Callers set env and
 * callbacks, then call run(), which blocks until the process ends; kill() from another thread ends
 * it early.
 */
package org.mitatec.script;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

@NullMarked
public class ScriptExecWrapper {
    private static final Logger log = LoggerFactory.getLogger(ScriptExecWrapper.class);
    @Nullable public Consumer<Integer> onExit;
    @Nullable public Consumer<String> onOutputLine;
    @Nullable public Consumer<String> onErrorLine;
    @Nullable public Consumer<Integer> onCPU;
    public MapScriptable env = new MapScriptable();
    public List<String> lines = new ArrayList<>();
    public String[] commands;
    public long id;
    /**
     * Shared counter; the first wrapper gets id 1.
     */
    public static long __id = 0L;
    static List<ScriptExecWrapper> running = new ArrayList<>();
    /**
     * Volatile so the sampler thread sees run() setting it and stops looping.
     */
    public volatile boolean dead;
    public long cpuTime;
    public double cpuLoad;
    public int cpuPercent;
    public long startTime;
    public long endTime;
    public long duration;

    public ScriptExecWrapper(String[] commands) {
        id = ++__id;
        running.add(this);
        this.commands = commands;
    }

    public static @Nullable ScriptExecWrapper get(long id) {
        for (ScriptExecWrapper w : running) {
            if (w.id == id) return w;
        }
        return null;
    }

    public ScriptExecWrapper onOutput(Consumer<String> c) {
        onOutputLine = c;
        return this;
    }

    public ScriptExecWrapper onError(Consumer<String> c) {
        onErrorLine = c;
        return this;
    }

    private void checkLoad(long pid) {
    }

    /**
     * Refreshes the load figures and then passes cpuPercent to onCPU if one is set.
     */
    private void checkCPU(long pid) {
        SystemInfo si = new SystemInfo();
        OSProcess osp = si.getOperatingSystem().getProcess((int)pid);
        cpuLoad = osp.getProcessCpuLoadBetweenTicks(osp);

        cpuUtilizationPerProcess((int)pid);
        cpuUtilizationPerProcess2((int)pid);
        checkLoad(pid);



        if(onCPU != null) {
            onCPU.accept(cpuPercent);
        }
    }

    long previousTime = 0;
    long timeDifference;
    double cpu;
    Process process;
    public void cpuUtilizationPerProcess2(int pid) {
        SystemInfo si = new SystemInfo();
        OperatingSystem os = si.getOperatingSystem();
        CentralProcessor processor = si.getHardware().getProcessor();

        int cpuNumber = processor.getLogicalProcessorCount(); //total virtual(!!) cores

        OSProcess process = os.getProcess(pid);
        if (process != null){
            currentTime = process.getKernelTime() + process.getUserTime();
            if(previousTime != -1) {
                timeDifference = currentTime - previousTime;

                double cpu = 100d * ( (double)timeDifference / (double)1000) / cpuNumber;
            }
            previousTime = currentTime;
        }
    }
    long currentTime;
    /**
     * Divides the CPU time used since the last sample by the 100 ms between samples and by the
     * core count; for example 200 ms on 4 cores gives 50.
     */
    public void cpuUtilizationPerProcess(int processId){
        SystemInfo systemInfo = new SystemInfo();
        CentralProcessor processor = systemInfo.getHardware().getProcessor();

        int cpuNumber = processor.getLogicalProcessorCount(); //total virtual(!!) cores

        OSProcess process = systemInfo.getOperatingSystem().getProcess(processId);
        long currentTime = process.getKernelTime() + process.getUserTime();
        long timeDifference = currentTime - previousTime;
        double processCpu = 100d * ( (double)timeDifference / (double)100) / cpuNumber;
        cpuPercent = (int)processCpu;


        previousTime = currentTime;
    }



    public int run() throws IOException {
        startTime = System.currentTimeMillis();
        ProcessBuilder processBuilder = new ProcessBuilder(commands);
        // Each entry is added over the inherited environment, with keys and values turned into
        // text, so a null value becomes the string null.
        if(!env.isEmpty()) {
            for(Object k : env.keySet()) {
                processBuilder.environment().put("" + k, "" + env.get(k));
            }
        }
        // Any exception while starting or waiting replaces this with 42 and reports the message to
        // onErrorLine.
        int exitValue = -1;

        try {
            process = processBuilder.start();
            InputStream inputStream = process.getInputStream();
            InputStream errorStream = process.getErrorStream();

            Thread checkThread = new Thread(() -> {
                while(!dead) {
                    try {
                        checkCPU(process.pid());
                        // If the platform reports no CPU duration, the Optional's get throws and
                        // that sample is skipped silently, like any other sampling error.
                        cpuTime = process.info().totalCpuDuration().get().toMillis();
                    } catch (Exception e1) {
                    }
                    try { Thread.sleep(100);} catch (Exception e1) { }
                }
            });
            checkThread.start();

            Thread errThread = new Thread(() -> {
                try(BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream)))
                {
                    String s;
                    while((s = reader.readLine()) != null)
                    {
                        if (onErrorLine != null) {
                            onErrorLine.accept(s);
                        }
                    }
                } catch (Exception e1) {
                    log.error("THREADERR {}", e1.getMessage());
                    e1.printStackTrace();
                }
            });
            errThread.start();

            Thread outThread = new Thread(() -> {
                try(BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream)))
                {
                    String s;
                    while((s = reader.readLine()) != null)
                    {
                        if(onOutputLine != null) {
                            onOutputLine.accept(s);
                        }
                        // Lines are kept in output order for reading after run() returns.
                        lines.add(s);
                    }
                } catch (Exception e1) {
                    log.warn("THREADOUT {}", e1.getMessage());
                }
            });
            outThread.start();
            // Gives the process up to 200 ms before the reader threads are polled.
            process.waitFor(200, TimeUnit.MILLISECONDS);
            // The loop ends once both reader threads have read their streams to the end.
            while(outThread.isAlive() || errThread.isAlive()) {
                Thread.sleep(100);
            }

            // Both streams have reached their end here, so this wait returns once the process has
            // fully exited and its exit value can be read.
            process.waitFor();
            exitValue = process.exitValue();
            // The interrupt only cuts short the sampler's sleep; its loop ends when dead is set
            // below.
            checkThread.interrupt();
        } catch(Exception ex) {
            if(onErrorLine != null) onErrorLine.accept(ex.getMessage());
            exitValue = 42;
        }

        dead = true;
        endTime = System.currentTimeMillis();
        duration = endTime - startTime;

        // onExit gets the exit value, or 42 after a failure, only after the timing fields are
        // filled in.
        if(onExit != null) onExit.accept(exitValue);
        // Clearing the process makes a later kill() do nothing.
        process = null;
        running.remove(this);
        try { Thread.sleep(100); } catch (Exception e) { }
        return exitValue;
    }

    /**
     * Does nothing before run() has started the process or after it has returned; otherwise the
     * process is killed forcibly and run() then returns with the exit value the process reports.
     */
    public void kill() {
        if(process != null) {
            try {
                log.info("Trying to kill process...");
                process.destroyForcibly();
                process.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }
}
