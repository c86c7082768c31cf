/*
 * An activity that inherits all of its behaviour from BaseAct and adds nothing of its own.
 */
package com.weltaria.common.act;

import com.weltaria.common.BaseAct;

public class PreferencesAct extends BaseAct {

}
