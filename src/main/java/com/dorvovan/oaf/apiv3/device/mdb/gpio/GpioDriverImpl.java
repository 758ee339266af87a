/*
 * GPIO driver over the terminal's Ddi GPIO call; a line's number is its enum ordinal.
 */
package com.dorvovan.oaf.apiv3.device.mdb.gpio;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

class GpioDriverImpl implements GpioDriver {

    @Override
    public int setOutPutGpio(GpioInputEnum gpio, int value) {
        if (gpio == null || (value != 0 && value != 1)) {
            return -2;
        }
        LogUtils.debug("setOutPutGpio {} {}", gpio, value);
        return Ddi.ddi_gpio_set_output(gpio.ordinal(), value);
    }
}
