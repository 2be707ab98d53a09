/*
 * Resolves a remote corpus from its URL and an optional comma-separated subset list, optionally
 * starts its download, and replies with the corpus JSON and the URL as id. During a download,
 * progress reports are pushed to the client socket as "corpus-download-progress" messages.
 */
package org.mitatec.server.callables;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.mitatec.corpus.RemoteCorpus;
import org.mitatec.server.Client;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallCorpusManager extends Callable {
    protected static Logger log = LoggerFactory.getLogger(CallCorpusManager.class);

    @Override
    public JSONObject call(Client c, JSONObject o) {

        final String url = o.getString("url");
        final String action = o.optString("action", "");
        // StringUtils.split treats adjacent commas as one and gives an empty array for an empty
        // string, so "a,,b" yields [a, b] and no subset yields an empty list.
        final List<String> subsets = Arrays.asList(StringUtils.split(o.optString("subset", ""),","));

        try{
            RemoteCorpus corpus = RemoteCorpus.get(atk, url, subsets);


            if(!action.isEmpty()){
                if("download".equals(action)){

                    // A corpus already on disk or already downloading is not started again; either
                    // way its current state is still returned.
                    if(!corpus.isDownloaded() && !corpus.downloading){

                        corpus.progressHandler = p->{
                            try{
                                c.socket.send(new JSONObject()
                                    .put("_", "corpus-download-progress")
                                    .put("url", url)
                                    .put("subset", o.optString("subset", ""))
                                    .put("percent", p.percent)
                                    .put("files", p.files)
                                    .put("size", p.size)
                                    .put("downloaded", p.downloaded)
                                    .toString());
                            }catch(Exception ex){
                                // network issues
                            }
                        };

                        corpus.download();
                    }

                }
            }

            JSONObject r = new JSONObject();

            r.put("corpus", corpus.toJSON());
            r.put("id", url);

            return reply(r);

        }catch(Exception ex){
            ex.printStackTrace();
            return err(ex.getMessage());
        }
    }
}
