/*
 * Stand-in for the SoC vendor's OTA library (com.amlogic.update), which no registry serves: a small
 * working replacement with only the members this app calls.
 */
package com.amlogic.update;

public interface Notifier {
    void Successnotify();

    void Failednotify();
}
