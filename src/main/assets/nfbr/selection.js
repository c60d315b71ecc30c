// Book engine page scripts: text selection and highlights.
_ACS.Selection = _ACS.Selection || {};
_ACS.Selection.highlights = {};
_ACS.Selection.setUpTouchEventListeners = function (options) {
  document.body.onclick = options.enabled ? function (e) {
    _ACS.callback('body-tapped', JSON.stringify({x: e.clientX, y: e.clientY, downTime: Date.now(), eventTime: Date.now()}));
  } : null;
};
_ACS.Selection.getSelectedText = function () { return String(window.getSelection()); };
_ACS.Selection.clearSelection = function () { window.getSelection().removeAllRanges(); };
_ACS.Selection.createHighlight = function (arg) {
  _ACS.Selection.highlights[arg.id] = arg;
  return arg.id;
};
_ACS.Selection.addHighlight = function (annotations) {
  annotations.forEach(function (a) { _ACS.Selection.highlights[a.id] = a; });
};
_ACS.Selection.addExtraHighlight = function (highlight) {
  highlight.type = 'extra';
  _ACS.Selection.highlights[highlight.annotation] = highlight;
  return highlight.annotation;
};
_ACS.Selection.clearHighlight = function (arg) { delete _ACS.Selection.highlights[arg.id]; };
_ACS.Selection.clearExtraHighlights = function () {
  Object.keys(_ACS.Selection.highlights).forEach(function (id) {
    if (_ACS.Selection.highlights[id].type === 'extra') delete _ACS.Selection.highlights[id];
  });
};
