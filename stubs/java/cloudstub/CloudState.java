/*
 * Part of the cloud service stand-in (see CloudStandIn): the in-memory state made from what the
 * app sent, and the answer to each call.
 */
package cloudstub;

import java.util.Map;

public class CloudState {

    /**
     * A call the service turns down, with the code and message the app reads.
     */
    public static class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    Object answer(String call, Map<String, String> params) throws Refusal {
        throw new Refusal("404", "unknown call " + call);
    }
}
