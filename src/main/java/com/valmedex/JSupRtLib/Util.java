/*
 * Subclass of JavaCodeBase that adds no members of its own.
 */
package com.valmedex.JSupRtLib;

import com.valmedex.JSup.JavaCodeBase;

public class Util extends JavaCodeBase {
}
