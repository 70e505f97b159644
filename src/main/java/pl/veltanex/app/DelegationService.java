/*
 * BaseService subclass whose onCreate only delegates to the superclass and adds nothing.
 */
package pl.veltanex.app;

import services.BaseService;

public class DelegationService extends BaseService {


    public void onCreate() {
        super.onCreate();
    }

}
