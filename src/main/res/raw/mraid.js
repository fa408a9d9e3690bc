// Ad SDK: MRAID for the creative, put before it in each ad template; the calls reach the SDK through the
// JavaScript interface MraidBridge, which answers with fireReady and fireResized.
var mraid = {
  state: 'loading', listeners: {}, resizeProperties: {width: 0, height: 0, offsetX: 0, offsetY: 0},
  getVersion: function () { return '2.0'; },
  getState: function () { return mraid.state; },
  addEventListener: function (event, f) { (mraid.listeners[event] = mraid.listeners[event] || []).push(f); },
  removeEventListener: function (event, f) { var l = mraid.listeners[event] || []; if (l.indexOf(f) >= 0) l.splice(l.indexOf(f), 1); },
  fire: function (event, args) { (mraid.listeners[event] || []).slice().forEach(function (f) { f.apply(null, args); }); },
  close: function () { MraidBridge.close(); },
  useCustomClose: function (custom) { MraidBridge.useCustomClose(!!custom); },
  setResizeProperties: function (p) { mraid.resizeProperties = p; },
  resize: function () { var p = mraid.resizeProperties; MraidBridge.resize(p.width, p.height, p.offsetX || 0, p.offsetY || 0); },
  setOrientationProperties: function (p) { MraidBridge.setOrientationProperties(p.allowOrientationChange !== false, p.forceOrientation || 'none'); },
  fireReady: function () { mraid.state = 'default'; mraid.fire('ready', []); },
  fireResized: function (accepted, maxBounds) {
    if (accepted) { mraid.state = 'resized'; mraid.fire('stateChange', ['resized']); }
    else { mraid.fire('error', ['resize refused, at most ' + JSON.stringify(maxBounds), 'resize']); }
  }
};
