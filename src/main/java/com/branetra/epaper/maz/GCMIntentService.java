/*
 * Empty subclass: every behaviour is inherited from BaseGCMIntentService.
 */
package com.branetra.epaper.maz;

import com.obnomex.epaper.BaseGCMIntentService;

public class GCMIntentService extends BaseGCMIntentService {
}
