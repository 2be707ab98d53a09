/*
 * A tier of annotations within an annotation file; clone gives the copy its own annotation list
 * while the entries themselves are shared.
 */
package org.mitatec.model;

import java.util.ArrayList;
import java.util.Map;

public class Tier extends Annotations {

	public Tier(AnnotationFile file, String id) {
		this.af = file;
		this.id = id;
	}
	public Tier(AnnotationFile file, Map<String, Object> props) {
		this.af = file;
		// id stays unset when props has no id key; any value found is turned into a string.
		if(props.containsKey("id"))	
			this.id = props.get("id").toString();
	}
	public Tier(Tier tier) {
		this.af = tier.af;
		this.id = tier.id;
	}
	
	@Override
	public Tier clone() {
		Tier t = new Tier(this);
		t.annotations = new ArrayList<>(this.annotations);
		return t;
	}
	
	public Participant participant;
	public Tier parent;
	public String parentRef;
}
