/*
 * Stand-in for the maker's unit of work on an opened OFD package: KGOfdHummer.doExecute runs each one.
 */
package com.kgofd.ofd.executes;

import com.kgofd.ofd.KGOfdHummer;

public interface KGExecute {

    void execute(KGOfdHummer hummer) throws Exception;
}
