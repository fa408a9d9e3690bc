/**
 * Parameters and returns in this package are non-null unless marked Nullable.
 */
@ReturnValuesAreNonnullByDefault
@ParametersAreNonnullByDefault
package com.weather.pangea.graphics;

import edu.umd.cs.findbugs.annotations.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
