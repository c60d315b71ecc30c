// Book engine page scripts: messages between the reader and the page.
_ACS.Message = {
  listeners: [],
  post: function (text) { _ACS.Message.listeners.forEach(function (l) { l(text); }); return text; },
  send: function (text) { _ACS.callback('acsmessage', text); }
};
