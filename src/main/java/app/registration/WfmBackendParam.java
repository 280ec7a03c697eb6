/*
 * Names eleven fixed backend parameter strings, each kept as written in the public value field.
 * The route address, OAuth secret key and OAuth client key come in variants whose names differ
 * only by prefix, so a caller selects one by choosing the constant. This enum does no processing
 * on the strings.
 */
package app.registration;

public enum WfmBackendParam {
    WFM_BACKEND_PARAM_API_KEY("cVUh1FcCZT5rpSJP62dzo/CaFBlzkxId5RdlNPNobXS="),
    WFM_BACKEND_PARAM_SVC_CODE("wYfVEZaoNExCFBKT1WUO3g=="),
    OP_WFM_BACKEND_PARAM_THINQ_ROUTE_ADDRESS("t2DoXcut45QzfnDA4BM9JGkpWnFwuX0noJda8QaG8CRasyU6rh47O/zRrr9xiLWDs/wQaGNJlWP+xJ0Nv4ia6A=="),
    QA_WFM_BACKEND_PARAM_THINQ_ROUTE_ADDRESS("8zA7rMViNn30FPNVAJqYh67OACNRqLlDwe4G2OHMlLoOI+yeUiijmk2YPMM4Ec7hxwE9XaNmkH4cFHGcMJGFpQ=="),
    ST_WFM_BACKEND_PARAM_THINQ_ROUTE_ADDRESS("J1SVZVUDI4CJtcmExhwdPHp2lYMja4ISM7cI7KpDw7pHaHy/dMNqk3RaWa87zs0ONzxppC0jIDJMiquU9tktVQ=="),
    OP_WFM_BACKEND_PARAM_OAUTH_SECRET_KEY("ALEFv20WAp8ib4/6AS67qfNnT57ASXYLxjdrBoQYNP2YDfys06CdDO+YP5kF0dnN"),
    QA_WFM_BACKEND_PARAM_OAUTH_SECRET_KEY("vWiFFEELbi0wi3Qc1p6XzF80O7NRpFLdWg2HdNk4iqQHi8odxf/lb5d2aEgU/otp"),
    OP_WFM_BACKEND_PARAM_OAUTH_CLIENT_KEY("8kCs6d6nt+fhodKV8Ky2OA=="),
    QA_WFM_BACKEND_PARAM_OAUTH_CLIENT_KEY("BmGFUXbt/9GLbqCFrUq9xg=="),
    STQ_Native_PW("hHrgCwO6eFRCyrS3RYlLElsBWuZNvXhX4WQa83lVewY="),
    HA_PW("qfcnrDCQbT+/41OeYgC49w==");

    public final String value;

    WfmBackendParam(String value) {
        this.value = value;
    }

    /**
     * Returns the same string as the public value field, for callers that prefer a getter.
     */
    public String getValue() {
        return value;
    }
}
