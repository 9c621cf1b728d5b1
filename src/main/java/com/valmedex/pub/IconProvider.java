package com.valmedex.pub;

import javax.swing.Icon;

/** ritorna un icona
 */

public interface IconProvider {

   /**
    * Returns the icon to display.
    */
   public Icon getIcon();
   
}
