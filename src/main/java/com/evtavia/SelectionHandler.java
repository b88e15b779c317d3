/*
 * Callback attached to a selection key and run by the selector loop when that key is ready.
 */
package com.evtavia;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

interface SelectionHandler {
    void handle(Selector selector, SelectionKey key);
}
