/*
 * A single callback that a menu group or item runs when tapped.
 */
package com.talvitro;

public interface MenuItemFunction {
    void onclick();
}
