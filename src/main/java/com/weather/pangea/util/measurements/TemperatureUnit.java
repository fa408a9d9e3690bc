package com.weather.pangea.util.measurements;

/**
 * Temperature units, each given by its degree size and its zero in kelvin.
 */
public enum TemperatureUnit {
    KELVIN(1.0, 0.0),
    CELSIUS(1.0, 273.15),
    /**
     * A Fahrenheit degree is 5/9 K. 0 °F is 273.15 − 17.78 = 255.37 K.
     */
    FAHRENHEIT(5.0 / 9.0, 273.15 - 32.0 * 5.0 / 9.0);

    private final double kelvinPerDegree;
    private final double zeroInKelvin;

    TemperatureUnit(double kelvinPerDegree, double zeroInKelvin) {
        this.kelvinPerDegree = kelvinPerDegree;
        this.zeroInKelvin = zeroInKelvin;
    }

    /**
     * @return {@code value}, given in {@code from}, in this unit
     */
    public double convert(double value, TemperatureUnit from) {
        // Converts to kelvin first, then into this unit.
        double kelvin = value * from.kelvinPerDegree + from.zeroInKelvin;
        // 100 °C is 373.15 K, and (373.15 − 255.37) × 9/5 = 212 °F.
        return (kelvin - zeroInKelvin) / kelvinPerDegree;
    }
}
