/*
 * Subclass of ResourceBundle.Control with an empty body, so every default is inherited.
 */
package com.lanvebex.evp.messaging.utils;

import java.util.ResourceBundle;

public class EnoviaResourceBundleControl extends ResourceBundle.Control{
}
