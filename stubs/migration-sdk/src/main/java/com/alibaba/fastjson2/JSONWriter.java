// Stand-in for fastjson2's JSONWriter: only the Feature type, passed as an empty array by the project.
package com.alibaba.fastjson2;

public final class JSONWriter {

    private JSONWriter() {
    }

    public enum Feature {
    }
}
