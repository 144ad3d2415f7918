/*
 * Stand-in for the UPnP stack library's argument list (outside code that this project calls);
 * written from the project's call sites.
 */
package com.sec.android.allshare.stack.upnp.upnp;

import java.util.ArrayList;

public class ArgumentList extends ArrayList<Argument> {
    private static final long serialVersionUID = 1L;

    /** The argument with that name, or null. */
    public Argument getArgument(String name) {
        for (Argument a : this) {
            if (a.getName().equals(name)) {
                return a;
            }
        }
        return null;
    }
}
