// Book engine page scripts: callbacks to the reader go through alert("-acs-callback:name:argument").
_ACS.callback = function (name, argument) { alert('-acs-callback:' + name + ':' + argument); };
