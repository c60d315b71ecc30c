// Book engine page scripts: positions of CFIs on the page.
_ACS.Selection = _ACS.Selection || {};
_ACS.Selection.getPositionFromCFI = function (arg) {
  var element = _ACS.CFI.elementOf(arg.epubcfi);
  if (!element) return null;
  var r = element.getBoundingClientRect();
  return JSON.stringify({left: r.left, top: r.top, right: r.right, bottom: r.bottom});
};
