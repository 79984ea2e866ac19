package com.velrevo.taxi.driver.timisoara;

/**
 * One "code,id" entry of the dispatcher's indicative list. count is 1 once the code stands in
 * the spinner list.
 */
public class IndicativeEntry {
    private String code;
    private String id;
    private int count;

    public IndicativeEntry(String code, String id, int count) {
        this.code = code;
        this.id = id;
        this.count = count;
    }

    public String getCode() {
        return this.code;
    }

    public String getId() {
        return this.id;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
