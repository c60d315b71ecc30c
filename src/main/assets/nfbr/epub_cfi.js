// Book engine page scripts: the element that an EPUB CFI's path steps lead to.
_ACS.CFI = {
  elementOf: function (cfi) {
    var steps = /epubcfi\([^!]*!([^)]*)\)/.exec(cfi);
    var node = document.documentElement;
    (steps ? steps[1].split('/') : []).forEach(function (step) {
      var index = parseInt(step, 10);
      if (node && index > 0) node = node.children[index / 2 - 1];
    });
    return node || null;
  }
};
