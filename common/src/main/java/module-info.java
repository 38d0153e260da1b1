/**
 * Module that needs AWT and Log4j, exports two packages and looks up KitEngine services; JSpecify
 * is needed at compile time but optional at run time.
 */
module com.evlaro.common {

    requires java.desktop;

    requires org.apache.logging.log4j;
    requires org.apache.logging.log4j.core;
    requires static org.jspecify;

    exports com.evlaro.common;
    exports com.evlaro.common.io;

    uses com.evlaro.common.KitEngine;

}
