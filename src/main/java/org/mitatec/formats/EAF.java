/*
 * Parses an ELAN .eaf XML file into the collections inherited from AnnotationFile: media files,
 * time slots, tiers and participants, annotations and vocabulary entries. The order of the passes
 * matters. Time slots are read before any annotation needs them, and all tiers exist before
 * parents are linked. Time-aligned annotations are added before referring ones are resolved
 * recursively against them.
 */
package org.mitatec.formats;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mitatec.DocConverter;
import org.mitatec.model.Annotation;
import org.mitatec.model.AnnotationFile;
import org.mitatec.model.CVE;
import org.mitatec.model.MediaFile;
import org.mitatec.model.Participant;
import org.mitatec.model.Tier;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ELAN's .eaf file: time slots, tiers with their participants and parents, time-aligned and
 * referring annotations, media descriptors and controlled vocabularies.
 */
public class EAF extends AnnotationFile {

    public EAF(DocConverter doc) throws Exception {
        super(doc);
    }

    @Override
    public void parse() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        xml = dbf.newDocumentBuilder().parse(file);
        Element root = xml.getDocumentElement();

        for (Element md : elements(root, "MEDIA_DESCRIPTOR")) {
            // MEDIA_URL is a file: URL; when it is not found, RELATIVE_MEDIA_URL is taken against
            // this file's folder
            String url = md.getAttribute("MEDIA_URL");
            MediaFile mf = pathToMediaFile(url.replaceFirst("^file:(//)?", "").replaceFirst("^/([A-Za-z]:)", "$1"));
            if (!mf.file.exists() && md.hasAttribute("RELATIVE_MEDIA_URL")) {
                mf = pathToMediaFile(new File(file.getParentFile(), md.getAttribute("RELATIVE_MEDIA_URL").replaceFirst("^file:", "")));
            }
            mf.url = url;
            if (md.hasAttribute("TIME_ORIGIN")) mf.timeOrigin = Long.parseLong(md.getAttribute("TIME_ORIGIN"));
            mediaFiles.add(mf);
        }

        // an unaligned slot (no TIME_VALUE) takes the time of the slot before it
        long time = 0;
        // Example: slots with values 100, none and 400 get 100, 100 and 400; a leading slot with
        // no value gets 0.
        for (Element ts : elements(root, "TIME_SLOT")) {
            if (ts.hasAttribute("TIME_VALUE")) time = Long.parseLong(ts.getAttribute("TIME_VALUE"));
            timeSlots.put(ts.getAttribute("TIME_SLOT_ID"), time);
        }

        List<Element> tierElements = elements(root, "TIER");
        for (Element te : tierElements) {
            Tier tier = new Tier(this, te.getAttribute("TIER_ID"));
            tiers.put(tier.id, tier);
            if (te.hasAttribute("PARENT_REF")) tier.parentRef = te.getAttribute("PARENT_REF");
            String pid = te.getAttribute("PARTICIPANT");
            if (pid.isEmpty()) continue;
            Participant p = participants.get(pid);
            // Tiers with the same PARTICIPANT value share one Participant; a tier without that
            // attribute keeps a null participant.
            if (p == null) {
                p = new Participant(this, pid);
                participants.put(pid, p);
            }
            p.tiers.add(tier);
            tier.participant = p;
        }

        Map<String, Element> refElements = new HashMap<>();
        // This second pass lets a PARENT_REF point to a tier declared later in the file.
        for (Element te : tierElements) {
            Tier tier = tiers.get(te.getAttribute("TIER_ID"));
            if (tier.parentRef != null) tier.parent = tiers.get(tier.parentRef);
            for (Element ae : elements(te, "ALIGNABLE_ANNOTATION")) {
                add(tier, ae, timeSlots.get(ae.getAttribute("TIME_SLOT_REF1")), timeSlots.get(ae.getAttribute("TIME_SLOT_REF2")));
            }
            for (Element re : elements(te, "REF_ANNOTATION")) {
                // Only collected here, because a referring annotation may point to one in a tier
                // that comes later.
                refElements.put(re.getAttribute("ANNOTATION_ID"), re);
            }
        }
        for (String id : refElements.keySet()) {
            resolve(id, refElements);
        }

        for (Element cv : elements(root, "CONTROLLED_VOCABULARY")) {
            // CV_ENTRY holds its value, CV_ENTRY_ML holds it in CVE_VALUE
            for (Element ce : elements(cv, "*")) {
                if (!ce.hasAttribute("CVE_ID")) continue;
                NodeList values = ce.getElementsByTagName("CVE_VALUE");
                // A multilingual entry takes its first CVE_VALUE. Entries are keyed by CVE_ID
                // alone, so a later entry with the same id replaces an earlier one.
                String value = (values.getLength() > 0 ? values.item(0) : ce).getTextContent();
                vocabulary.put(ce.getAttribute("CVE_ID"), new CVE(cv.getAttribute("CV_ID"), ce.getAttribute("CVE_ID"), value));
            }
        }
    }

    /**
     * A referring annotation takes the times of the annotation it refers to, which may itself refer
     * to another.
     */
    private Annotation resolve(String id, Map<String, Element> refElements) {
        // The recursion stops at the first id already present in annotations, such as a
        // time-aligned annotation added earlier.
        Annotation a = annotations.get(id);
        if (a != null) return a;
        Element re = refElements.get(id);
        Annotation parent = resolve(re.getAttribute("ANNOTATION_REF"), refElements);
        // A REF_ANNOTATION sits in an ANNOTATION element inside its TIER, so the tier element is
        // its grandparent.
        Element te = (Element) re.getParentNode().getParentNode();
        a = add(tiers.get(te.getAttribute("TIER_ID")), re, parent.start, parent.stop);
        // Example: in a chain c to b to a, where a is aligned at 100 to 400, b and c both get 100
        // to 400. Each is linked to its own parent.
        a.addRef(parent.tier, parent);
        return a;
    }

    private Annotation add(Tier tier, Element e, Long start, Long stop) {
        String value = e.getElementsByTagName("ANNOTATION_VALUE").item(0).getTextContent();
        Annotation a = new Annotation(tier, e.getAttribute("ANNOTATION_ID"), start, stop, value);
        a.participant = tier.participant;
        if (tier.participant != null) tier.participant.annotations.add(a);
        return addAnnotation(a);
    }

    /**
     * getElementsByTagName matches all descendants, not only children, in document order.
     */
    private static List<Element> elements(Element parent, String tag) {
        NodeList nl = parent.getElementsByTagName(tag);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) list.add((Element) nl.item(i));
        return list;
    }
}
