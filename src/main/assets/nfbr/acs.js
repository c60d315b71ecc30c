// Book engine page scripts (injected by JavaScriptInjector): the _ACS namespace.
var _ACS = window._ACS || {};
_ACS.ready = false;
_ACS.postReady = function () { _ACS.ready = true; return null; };
// The page's root element when it is a single SVG image, as the engine's element info.
_ACS.getElementInfo = function () {
  var root = document.body && document.body.firstElementChild;
  if (!root || root.tagName.toLowerCase() !== 'svg') return null;
  var r = root.getBoundingClientRect();
  return JSON.stringify({type: 'svg', left: r.left, top: r.top, right: r.right, bottom: r.bottom});
};
