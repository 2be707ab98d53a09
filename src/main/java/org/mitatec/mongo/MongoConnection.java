/*
 * Opens a MongoDB client from the host, port and database name in the program arguments. If
 * creation fails, the stack trace is printed and client and db stay null.
 */
package org.mitatec.mongo;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import org.mitatec.MitaTec;

public class MongoConnection {
	
	public MongoConnection(MitaTec atk) {
		String uri = "mongodb://" + atk.args.mongoHost + ":" + atk.args.mongoPort + "/";
		try {
			client = MongoClients.create(uri);
			db = client.getDatabase(atk.args.mongoDB);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	public MongoClient client;
	public MongoDatabase db;
}
