package com.valmedex.JSup.interfaces;

/**
 * when implemented the object can not be exported
 */
public interface NotExportable {

}
