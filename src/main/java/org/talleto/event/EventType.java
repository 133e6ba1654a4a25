/*
 * Event kinds; delete is the only one, and it is stored by name.
 */
package org.talleto.event;

public enum EventType {
    delete
}
