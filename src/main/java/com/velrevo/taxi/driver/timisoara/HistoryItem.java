/*
 * Holds one voice message entry for the history list: the sender and receiver ids and indicatives,
 * the record name, a status code and a display state. The constructor takes the start time from
 * the record name and adjusts the state by age, so the same inputs can give a different state
 * later.
 */
package com.velrevo.taxi.driver.timisoara;

public class HistoryItem {
    private long startMillis;
    private String fromId;
    private String fromIndicative;
    private String toId;
    private String toIndicative;
    private String recordName;
    private int statusCode;
    private int state;

    public HistoryItem(String fromId, String fromIndicative, String toId, String toIndicative, int statusCode, String recordName, int state) {
        // the record name holds its creation time as the third dash-separated part
        try {
            // Example: "a-b-5000.x" gives 5000. Fewer than three parts or a non-numeric part
            // throws, and the catch then uses the current time, which also makes the item count as
            // fresh in the age check.
            this.startMillis = Long.parseLong(recordName.split("-")[2].split("\\.")[0]);
        } catch (Exception e) {
            this.startMillis = System.currentTimeMillis();
        }
        // items in state 0 older than a minute are moved to state 2
        if (System.currentTimeMillis() - this.startMillis <= 60000 || state != 0) {
            this.state = state;
        } else {
            this.state = 2;
        }
        this.fromId = fromId;
        this.fromIndicative = fromIndicative;
        this.toId = toId;
        this.toIndicative = toIndicative;
        this.recordName = recordName;
        this.statusCode = statusCode;
    }

    public String getFromIndicative() {
        return this.fromIndicative;
    }

    public String getToIndicative() {
        return this.toIndicative;
    }

    public String getRecordName() {
        return this.recordName;
    }

    public long getStartMillis() {
        return this.startMillis;
    }

    /**
     * Returns the int state widened to long.
     */
    public long getState() {
        return this.state;
    }
}
