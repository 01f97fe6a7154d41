/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: the state of
 * an exact-match search. The caller reports which frames the appliance answered (okMarks) or did
 * not (wrongMarks) and which key types it could not test (failedKeys); the client narrows the
 * candidates with them and sets next_key, the key type to test next.
 */
package com.tiqiaa.remote.entity;

import java.util.List;

public class MatchPage {
    private int appliance_type;
    private long brand_id;
    private int lang;
    private List<IRMark> okMarks;
    private List<IRMark> wrongMarks;
    private List<Integer> failedKeys;
    private int next_key;

    /** A key type and the mark of the frame tested for it. */
    public static class IRMark {
        private int key_type;
        private int ir_mark;

        public int getKey_type() { return key_type; }
        public void setKey_type(int key_type) { this.key_type = key_type; }
        public int getIr_mark() { return ir_mark; }
        public void setIr_mark(int ir_mark) { this.ir_mark = ir_mark; }
    }

    public int getAppliance_type() { return appliance_type; }
    public void setAppliance_type(int appliance_type) { this.appliance_type = appliance_type; }
    public long getBrand_id() { return brand_id; }
    public void setBrand_id(long brand_id) { this.brand_id = brand_id; }
    public int getLang() { return lang; }
    public void setLang(int lang) { this.lang = lang; }
    public List<IRMark> getOkMarks() { return okMarks; }
    public void setOkMarks(List<IRMark> okMarks) { this.okMarks = okMarks; }
    public List<IRMark> getWrongMarks() { return wrongMarks; }
    public void setWrongMarks(List<IRMark> wrongMarks) { this.wrongMarks = wrongMarks; }
    public List<Integer> getFailedKeys() { return failedKeys; }
    public void setFailedKeys(List<Integer> failedKeys) { this.failedKeys = failedKeys; }
    public int getNext_key() { return next_key; }
    public void setNext_key(int next_key) { this.next_key = next_key; }
}
