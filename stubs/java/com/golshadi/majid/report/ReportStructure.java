// Stand-in for the DownloadManagerPro download library's task report (com.golshadi.majid),
// written from CityMapDownloadService: it reads toJsonObject()'s "state" and isResumable().
package com.golshadi.majid.report;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportStructure {

    /** Task states, numbered like the map states of CityMapDownloadService (0 idle, 2 downloading,
     *  3 paused, 4 downloaded); 5 is a broken transfer. startDownload continues 0, 3 and 5. */
    public static final int ADDED = 0, DOWNLOADING = 2, PAUSED = 3, COMPLETED = 4, FAILED = 5;

    public final int id;
    public final String name;
    public final int state;
    public final long fileSize;
    public final long downloadLength;
    private final boolean resumable;

    public ReportStructure(int id, String name, int state,
                           long fileSize, long downloadLength, boolean resumable) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.fileSize = fileSize;
        this.downloadLength = downloadLength;
        this.resumable = resumable;
    }

    /** Whether the server takes Range requests, so a paused task continues where it stopped. */
    public boolean isResumable() {
        return resumable;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id).put("name", name).put("state", state).put("fileSize", fileSize)
                    .put("downloadLength", downloadLength).put("resumable", resumable);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
