// Stand-in for ADG's constants: the error codes the app's code names.
package com.socdm.d.adgeneration;

public class ADGConsts {

    public enum ADGErrorCode {
        NEED_CONNECTION,
        EXCEED_LIMIT
    }
}
