package com.velrevo.taxi.driver.timisoara;

public class HistoryItem {
    private long startMillis;
    private String title;
    private String pickupAddress;
    private String notes;
    private String destination;
    private String recordName;
    private int statusCode;
    private int state;

    public HistoryItem(String title, String pickupAddr, String notes, String destination, int statusCode, String recordName, int state) {
        // the record name holds its creation time as the third dash-separated part
        try {
            // For "a-b-1500.mp3", the third part "1500.mp3" gives 1500. A missing part or
            // non-numeric text falls back to now, which keeps the given state.
            this.startMillis = Long.valueOf(recordName.split("-")[2].split("\\.")[0]).longValue();
        } catch (Exception e) {
            this.startMillis = System.currentTimeMillis();
        }
        // items in state 0 older than a minute are moved to state 2
        if (System.currentTimeMillis() - this.startMillis <= 60000 || state != 0) {
            this.state = state;
        } else {
            // For example, a state 0 item 90000 ms old becomes 2, while one 30000 ms old keeps 0.
            this.state = 2;
        }
        this.title = title;
        this.pickupAddress = pickupAddr;
        this.notes = notes;
        this.destination = destination;
        this.recordName = recordName;
        this.statusCode = statusCode;
    }

    public String getPickupAddress() {
        return this.pickupAddress;
    }

    public String getDestination() {
        return this.destination;
    }

    public String getRecordName() {
        return this.recordName;
    }

    public long getStartMillis() {
        return this.startMillis;
    }

    /**
     * The int state is widened to long, so callers compare it against int literals.
     */
    public long getState() {
        return (long) this.state;
    }
}
