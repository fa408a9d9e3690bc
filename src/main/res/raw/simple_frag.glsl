// Fragment stage of raster tiles: the tile's own colours, faded by the layer's opacity.
precision mediump float;
uniform sampler2D u_texture;
uniform float u_opacity;
varying vec2 v_texCoord;

void main() {
    gl_FragColor = texture2D(u_texture, v_texCoord) * u_opacity;
}
