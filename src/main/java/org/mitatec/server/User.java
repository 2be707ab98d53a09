/*
 * Turns a login reply into a user with an id and an admin flag; the corpus list starts empty.
 */
package org.mitatec.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.mitatec.corpus.ServerCorpus;

/**
 * A user logged in through the login provider script.
 */
public class User {
	public String id;
	public boolean admin;
	public List<ServerCorpus> corpora = new ArrayList<>();

	public static User get(JSONObject response) {
		User u = new User();
		// JSONObject.get throws when "id" is missing, and a numeric id becomes its decimal text.
		u.id = response.get("id").toString();
		u.admin = response.optBoolean("admin", false);
		return u;
	}
}
