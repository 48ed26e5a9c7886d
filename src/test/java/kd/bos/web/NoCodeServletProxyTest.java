/*
 * Checks that a POST under /nocode reaches the no-code API with its method, the path after /nocode
 * and the query string.
 */
package kd.bos.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NoCodeServletProxyTest extends ServerTest {
    @Test
    void requestIsAnsweredByTheNoCodeApi() throws Exception {
        assertEquals("{\"method\":\"POST\",\"path\":\"/forms/list\",\"query\":\"page=1\"}",
                send("/nocode/forms/list?page=1", "{}").body());
    }
}
