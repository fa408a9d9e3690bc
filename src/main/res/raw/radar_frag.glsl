// Fragment stage of radar tiles: the tile holds the radar value in its red channel, which picks the
// colour from the palette (one row, dry values clear).
precision mediump float;
uniform sampler2D u_texture;
uniform sampler2D u_palette;
uniform float u_opacity;
varying vec2 v_texCoord;

void main() {
    float value = texture2D(u_texture, v_texCoord).r;
    gl_FragColor = texture2D(u_palette, vec2(value, 0.5)) * u_opacity;
}
