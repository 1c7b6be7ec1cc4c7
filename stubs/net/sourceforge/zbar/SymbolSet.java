/*
 * Stand-in for ZBar's SymbolSet (net.sourceforge.zbar.SymbolSet): the symbols an ImageScanner
 * found.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
    SymbolSet() {
    }
}
