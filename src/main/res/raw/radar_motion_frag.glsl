// Fragment stage of advected radar: between the frame before and the next frame, each frame's radar
// value is moved along the motion field (u, v in the red and green channels, 0.5 for no motion) by
// the part of the way to the other frame, and the two values are blended before the palette lookup.
precision mediump float;
uniform sampler2D u_texture;
uniform sampler2D u_nextTexture;
uniform sampler2D u_motion;
uniform sampler2D u_palette;
uniform float u_progress;
uniform float u_opacity;
varying vec2 v_texCoord;

void main() {
    vec2 motion = texture2D(u_motion, v_texCoord).rg - 0.5;
    float before = texture2D(u_texture, v_texCoord - motion * u_progress).r;
    float next = texture2D(u_nextTexture, v_texCoord + motion * (1.0 - u_progress)).r;
    gl_FragColor = texture2D(u_palette, vec2(mix(before, next, u_progress), 0.5)) * u_opacity;
}
