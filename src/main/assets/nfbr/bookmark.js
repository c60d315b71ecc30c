// Book engine page scripts: bookmarks as (text node index, offset) pairs.
_ACS.Bookmark = {
  textNodes: function () {
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
    var nodes = [];
    while (walker.nextNode()) nodes.push(walker.currentNode);
    return nodes;
  },
  getBookmarkData: function (left, top, right, bottom) {
    var nodes = _ACS.Bookmark.textNodes();
    for (var i = 0; i < nodes.length; i++) {
      var range = document.createRange();
      range.selectNodeContents(nodes[i]);
      var r = range.getBoundingClientRect();
      if (r.bottom > top && r.top < bottom && r.right > left && r.left < right) {
        return JSON.stringify({nodeIndex: i, offset: 0});
      }
    }
    return null;
  },
  getPageOffset: function (nodeIndex, offset) {
    var node = _ACS.Bookmark.textNodes()[nodeIndex];
    if (!node) return null;
    var range = document.createRange();
    range.setStart(node, Math.min(offset, node.length));
    var r = range.getBoundingClientRect();
    return JSON.stringify({left: r.left, top: r.top});
  }
};
