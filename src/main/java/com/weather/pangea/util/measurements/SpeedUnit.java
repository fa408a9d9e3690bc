package com.weather.pangea.util.measurements;

/**
 * Speed units, each with its size in metres per second.
 */
public enum SpeedUnit {
    METERS_PER_SECOND(1.0),
    KILOMETERS_PER_HOUR(1000.0 / 3600.0),
    MILES_PER_HOUR(1609.344 / 3600.0),
    KNOTS(1852.0 / 3600.0);

    private final double metersPerSecond;

    SpeedUnit(double metersPerSecond) {
        this.metersPerSecond = metersPerSecond;
    }

    /**
     * @return {@code value}, given in {@code from}, in this unit
     */
    public double convert(double value, SpeedUnit from) {
        // Goes through metres per second: 36 km/h is 36 × (1000/3600) / 1 = 10 m/s.
        return value * from.metersPerSecond / metersPerSecond;
    }
}
