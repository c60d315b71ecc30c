// Book engine page scripts: audio and video handed to the reader's external player.
_ACS.Player = {
  modifyForExternal: function () {
    var media = document.querySelectorAll('audio, video');
    Array.prototype.forEach.call(media, function (m, i) {
      m.onplay = function () {
        m.pause();
        _ACS.callback('externalplayer', JSON.stringify({type: 'play', playID: i, arg: m.currentSrc}));
      };
    });
    return String(media.length);
  },
  postMediaEnded: function (index) { return index; }
};
