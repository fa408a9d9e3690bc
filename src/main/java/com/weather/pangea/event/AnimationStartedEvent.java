package com.weather.pangea.event;

import net.jcip.annotations.Immutable;

/**
 * The map's animation has started.
 */
@Immutable
public class AnimationStartedEvent {
}
