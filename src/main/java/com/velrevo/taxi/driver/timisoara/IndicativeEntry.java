package com.velrevo.taxi.driver.timisoara;

/**
 * One "code,name" entry of the dispatcher's indicative list. count is 1 once the code stands in
 * the spinner list.
 */
public class IndicativeEntry {
    private String code;
    private String name;
    private int count;

    public IndicativeEntry(String code, String name, int count) {
        this.code = code;
        this.name = name;
        this.count = count;
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
