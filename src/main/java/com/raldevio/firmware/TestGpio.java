/*
 * Manual Raspberry Pi hardware check through Pi4J. It drives GPIO_08 high for one second and
 * blinks GPIO_28 and GPIO_29 over five rounds. It then opens /dev/ttyAMA0 at 115200 baud, 8 data
 * bits, no parity, 1 stop bit and no flow control, and writes one line. Each stage has its own
 * catch, so a failure in the GPIO stage is logged and the serial stage still runs.
 */
package com.raldevio.firmware;

import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.serial.Baud;
import com.pi4j.io.serial.DataBits;
import com.pi4j.io.serial.FlowControl;
import com.pi4j.io.serial.Parity;
import com.pi4j.io.serial.Serial;
import com.pi4j.io.serial.SerialConfig;
import com.pi4j.io.serial.SerialFactory;
import com.pi4j.io.serial.StopBits;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TestGpio {
    Serial serial;
    /** controller */
    GpioController gpio;
    GpioPinDigitalOutput RESET;
    final static Logger log = Logger.getLogger(TestGpio.class.getName());

    /**
     * Test Gpio digital pins and the Pi4J serial driver
     * 
     * @param args no arguments
     */
    public static void main(String[] args) {

        log.info("Test GPIO.  Digital pins and Serial");
        log.info("Blinking of Led performed on pins_28 and pins_29");

        // Test digital pin instante and setting
        try {
            log.info("About to create Gpio instance");
            GpioController gpio = GpioFactory.getInstance();
            log.info("About to assign gpio pin 1 to output");
            // Each pin is provisioned as an output that starts LOW, so both LEDs are off before
            // blinking begins.
            GpioPinDigitalOutput outPin = gpio.provisionDigitalOutputPin(
                    RaspiPin.GPIO_08, PinState.LOW);
            GpioPinDigitalOutput led1 = gpio.provisionDigitalOutputPin(
                    RaspiPin.GPIO_28, PinState.LOW);
            GpioPinDigitalOutput led2 = gpio.provisionDigitalOutputPin(
                    RaspiPin.GPIO_29, PinState.LOW);
            log.info("Set pin high");
            outPin.high();
            log.info("Set pin low");
            Thread.sleep(1000);
            outPin.low();
            log.info("Done setting pin 1 to high and low");
            log.info("Do some blinking");
            // Each round lasts 1.6 s: led1 alone for 500 ms, led2 alone for 100 ms, both off for
            // 500 ms, then both on for 500 ms; five rounds take about 8 s.
            for (int i = 0; i < 5; i++) {
                led1.high();
                Thread.sleep(500);
                led1.low();
                led2.high();
                Thread.sleep(100);
                led2.low();
                Thread.sleep(500);
                led1.high();
                led2.high();
                Thread.sleep(500);
                led1.low();
                led2.low();
            }
        } catch (Throwable ex) {
            log.log(Level.SEVERE, "Could not init gpio from native libpi4j.so",
                    ex);
        }

        // test serial communication
        try {
            log.info("About to create Serial instance");
            final Serial serial = SerialFactory.createInstance();
            log.info("Create Serial Config");
            final SerialConfig config = new SerialConfig();
            config.device("/dev/ttyAMA0").baud(Baud.getInstance(115200))
                    .dataBits(DataBits._8).parity(Parity.NONE)
                    .stopBits(StopBits._1).flowControl(FlowControl.NONE);
            log.info("open serial port");
            serial.open(config);
            log.info("About to write to Serial TX");
            serial.writeln("Hello from Serial TX");
            log.info("Done writing to Serial TX");
        } catch (Throwable ex) {
            log.log(Level.SEVERE, "Could not init Serial from native libpi4j.so",
                    ex);
        }
        // Reached after both stages, whether or not either one failed.
        log.info("End of Test");
    }
}
