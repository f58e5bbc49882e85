/*
 * Tag2 record holding a single version string.
 */
package ais.can;

import ais.can.listener.Tag2;

public class FMSA implements Tag2 {
    public String Version;

    @Override
    public Class<?> GetType() {
        return this.getClass();
    }
}
