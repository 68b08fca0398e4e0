/*
 * Declares a private wildcard-typed queue and a running flag, with no methods.
 */
package com.dd.catablackcardriver.utility;

import java.util.Queue;

public class QueueHelper {
    private Queue<?> mQueue ;
    private boolean isQueueRunning;

}
