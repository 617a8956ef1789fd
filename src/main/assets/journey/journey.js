// The bundled page: renders the state the app sends and speaks only through RouteHost.post.
(function () {
  'use strict';
  var state = {};
  var checked = {};
  var qrId = '';
  var scanning = null;

  function $(id) { return document.getElementById(id); }
  function post(type, data) { window.RouteHost.post(type, data === undefined ? '' : String(data)); }
  function t(key) {
    var text = document.querySelector('#texts [data-key="' + key + '"]');
    return text ? text.textContent : key;
  }
  function say(id, text) { $(id).textContent = text || ''; }

  function openPanels() {
    return Array.prototype.filter.call(document.querySelectorAll('.panel'), function (panel) {
      return !panel.hidden;
    });
  }
  function open(id) {
    openPanels().forEach(function (panel) { panel.hidden = true; });
    $(id).hidden = false;
    $('home').hidden = true;
  }
  function closePanels() {
    openPanels().forEach(function (panel) { panel.hidden = true; });
    $('home').hidden = false;
    stopCamera();
  }

  // The catalog in priority order: prioritised ids first, then the rest as listed.
  function ordered() {
    var catalog = state.catalog || [];
    var byId = {};
    catalog.forEach(function (profile) { byId[profile.id] = profile; });
    var list = [];
    (state.priority || []).forEach(function (id) {
      if (byId[id]) { list.push(byId[id]); delete byId[id]; }
    });
    catalog.forEach(function (profile) { if (byId[profile.id]) list.push(profile); });
    return list;
  }

  function button(text, handler, disabled) {
    var item = document.createElement('button');
    item.type = 'button';
    item.textContent = text;
    item.disabled = !!disabled;
    item.addEventListener('click', handler);
    return item;
  }

  function move(id, step) {
    var ids = ordered().map(function (profile) { return profile.id; });
    var at = ids.indexOf(id);
    var to = at + step;
    if (at < 0 || to < 0 || to >= ids.length) return;
    ids.splice(at, 1);
    ids.splice(to, 0, id);
    post('priority', JSON.stringify(ids));
  }

  function renderCatalog() {
    var list = $('catalog');
    var profiles = ordered();
    list.textContent = '';
    $('empty').hidden = profiles.length > 0;
    profiles.forEach(function (profile, index) {
      var item = document.createElement('li');
      if (profile.id === state.selected) item.classList.add('selected');
      if (profile.id === state.active) item.classList.add('active');
      var box = document.createElement('input');
      box.type = 'checkbox';
      box.checked = !!checked[profile.id];
      box.addEventListener('change', function () {
        if (box.checked) checked[profile.id] = true; else delete checked[profile.id];
        renderBatch();
      });
      var title = document.createElement('strong');
      title.textContent = profile.name;
      var marks = (profile.id === state.selected ? ' ' + t('selected') : '')
          + (profile.id === state.active ? ' ' + t('active') : '');
      var details = document.createElement('span');
      details.className = 'details';
      details.textContent = profile.kind + ' · ' + profile.endpoint + marks;
      var actions = document.createElement('div');
      actions.className = 'row';
      actions.appendChild(button(t('select'), function () { post('select', profile.id); }));
      actions.appendChild(button(t('connectServer'), function () { post('connect-server', profile.id); }));
      actions.appendChild(button(t('connectPriority'), function () { post('connect-priority', profile.id); }));
      actions.appendChild(button(t('up'), function () { move(profile.id, -1); }, index === 0));
      actions.appendChild(button(t('down'), function () { move(profile.id, 1); }, index === profiles.length - 1));
      actions.appendChild(button(t('qr'), function () {
        qrId = profile.id;
        post('profile-qr', JSON.stringify([profile.name, profile.id]));
      }));
      actions.appendChild(button(t('copyJson'), function () { post('copy-json', profile.id); }));
      item.appendChild(box);
      item.appendChild(title);
      item.appendChild(details);
      item.appendChild(actions);
      list.appendChild(item);
    });
    var known = {};
    profiles.forEach(function (profile) { known[profile.id] = true; });
    Object.keys(checked).forEach(function (id) { if (!known[id]) delete checked[id]; });
    renderBatch();
  }

  function renderBatch() {
    var none = Object.keys(checked).length === 0;
    $('share').disabled = none;
    $('delete').disabled = none;
  }

  function setField(form, name, value) {
    var field = form.elements[name];
    if (field && value !== undefined && value !== null) field.value = String(value);
  }

  function renderOptions() {
    var form = $('options');
    var options = state.tunnelOptions || {};
    if (form.contains(document.activeElement)) return;
    ['mode', 'routes', 'lan', 'exclude', 'mtu', 'dns', 'cache', 'tcp', 'udp', 'engineDNS', 'http', 'socks',
      'sniff', 'mux', 'ip', 'fragment', 'method', 'timeout', 'interval'].forEach(function (name) {
      setField(form, name, options[name]);
    });
    $('exclude-field').hidden = !state.canExclude;
  }

  window.routeState = function (next) {
    state = next || {};
    var home = state.phase === 'home';
    document.body.className = 'phase-' + state.phase + (state.still ? ' still' : '');
    say('status', state.status);
    say('route', state.route);
    say('count', state.count);
    var connect = $('connect');
    connect.textContent = home ? connect.dataset.home : connect.dataset.away;
    connect.disabled = home && !!state.busy;
    $('shared').hidden = !state.sharedAddress;
    say('shared-address', state.sharedAddress);
    var origin = $('origin');
    origin.hidden = !state.originStatus && !state.origin;
    origin.textContent = (state.originStatus || '') + (state.origin
        ? ' · ' + state.origin.lat.toFixed(2) + ', ' + state.origin.lon.toFixed(2) : '');
    renderCatalog();
    renderOptions();
    if (document.activeElement !== $('provider')) $('provider').value = state.provider || '';
    $('device-note').hidden = !state.providerDeviceInfo;
    $('save-provider').disabled = !!state.busy;
    $('zip').disabled = !!state.busy;
    say('app-count', state.appCount);
    $('start-on-boot').checked = !!state.startOnBoot;
    $('vendor-startup').hidden = !state.vendorStartup;
    $('still').checked = !!state.still;
    $('diagnostics-toggle').checked = state.diagnostics !== undefined;
    $('diagnostics').hidden = state.diagnostics === undefined;
    say('diagnostics', state.diagnostics);
    say('version', state.checking ? t('checking') : state.version);
    $('update').disabled = !!state.checking;
  };

  window.routeImportResult = function (success, message) {
    var result = $('import-result');
    result.textContent = message;
    result.className = 'message ' + (success ? 'ok' : 'error');
  };

  window.routeQR = function (name, qr, error) {
    $('qr').hidden = false;
    say('qr-name', name);
    $('qr-image').hidden = !qr;
    $('qr-share').hidden = !qr;
    if (qr) $('qr-image').src = 'data:image/png;base64,' + qr;
    say('qr-error', qr ? '' : error);
  };

  window.routePaste = function (text, json) {
    if (json) {
      $('json').value = text;
      post('import', text);
    } else {
      $('link').value = text;
      importLink(text);
    }
  };

  window.routeProviderResult = function (ok, provider, busy) {
    say('provider-result', busy ? t('providerBusy') : !ok ? t('providerRefused')
        : provider ? t('providerSaved') + ' ' + provider : t('providerCleared'));
    if (ok) $('provider').value = provider;
  };

  window.routeBack = function () {
    if (openPanels().length === 0) return false;
    closePanels();
    return true;
  };

  function importLink(text) {
    text = text.trim();
    if (!text) return;
    if (/^happ:\/\/crypt/i.test(text)) post('encrypted-subscription', text);
    else if (/^https?:\/\//i.test(text)) post('subscribe', text);
    else post('import', text);
  }

  function decoded(source) {
    if (!('BarcodeDetector' in window)) return Promise.reject(new Error(t('noDetector')));
    return new window.BarcodeDetector({ formats: ['qr_code'] }).detect(source).then(function (codes) {
      if (!codes.length) throw new Error(t('noCode'));
      return codes[0].rawValue;
    });
  }

  function stopCamera() {
    if (!scanning) return;
    clearInterval(scanning.timer);
    scanning.stream.getTracks().forEach(function (track) { track.stop(); });
    $('camera-view').hidden = true;
    scanning = null;
  }

  function startCamera() {
    if (!('BarcodeDetector' in window)) return window.routeImportResult(false, t('noDetector'));
    if (!navigator.mediaDevices || !navigator.mediaDevices.getUserMedia) {
      return window.routeImportResult(false, t('noCamera'));
    }
    navigator.mediaDevices.getUserMedia({ video: { facingMode: 'environment' } }).then(function (stream) {
      var video = $('camera-view');
      video.srcObject = stream;
      video.hidden = false;
      video.play();
      scanning = { stream: stream, timer: setInterval(function () {
        decoded(video).then(function (text) {
          stopCamera();
          importLink(text);
        }, function () {});
      }, 500) };
    }, function () { window.routeImportResult(false, t('noCamera')); });
  }

  document.addEventListener('click', function (event) {
    var target = event.target.closest('button');
    if (!target) return;
    if (target.dataset.open) open(target.dataset.open);
    if (target.classList.contains('close')) closePanels();
  });
  $('connect').addEventListener('click', function () {
    post(state.phase === 'home' || !state.phase ? 'connect' : 'disconnect');
  });
  $('share').addEventListener('click', function () { post('share', JSON.stringify(Object.keys(checked))); });
  $('delete').addEventListener('click', function () { post('delete', JSON.stringify(Object.keys(checked))); });
  $('qr-share').addEventListener('click', function () { post('share-qr-image', qrId); });
  $('import-link').addEventListener('click', function () { importLink($('link').value); });
  $('import-json').addEventListener('click', function () {
    if ($('json').value.trim()) post('import', $('json').value.trim());
  });
  $('paste-link').addEventListener('click', function () { post('paste-link'); });
  $('paste-json').addEventListener('click', function () { post('paste-json'); });
  $('zip').addEventListener('click', function () { post('zip'); });
  $('qr-file').addEventListener('change', function () {
    var file = this.files[0];
    this.value = '';
    if (!file) return;
    (window.createImageBitmap ? createImageBitmap(file) : Promise.reject(new Error(t('noDetector'))))
        .then(decoded).then(importLink, function (error) { window.routeImportResult(false, error.message); });
  });
  $('camera').addEventListener('click', startCamera);
  $('save-provider').addEventListener('click', function () { post('provider', $('provider').value); });
  $('activate').addEventListener('click', function () { post('activate', $('code').value.trim()); });
  $('options').addEventListener('submit', function (event) {
    event.preventDefault();
    var options = {};
    Array.prototype.forEach.call(this.elements, function (field) {
      if (!field.name) return;
      options[field.name] = field.hasAttribute('data-number') ? Number(field.value) : field.value.trim();
    });
    if (!options.dns) options.dns = 'auto';
    if (!state.canExclude) options.exclude = 'none';
    post('tunnel-options', JSON.stringify(options));
  });
  $('protection').addEventListener('click', function () { post('protection'); });
  $('system-vpn').addEventListener('click', function () { post('system-vpn'); });
  $('start-on-boot').addEventListener('change', function () { post('start-on-boot', this.checked); });
  $('vendor-startup').addEventListener('click', function () { post('vendor-startup'); });
  $('still').addEventListener('change', function () { post('motion', this.checked); });
  $('diagnostics-toggle').addEventListener('change', function () { post('diagnostics', this.checked); });
  $('update').addEventListener('click', function () { post('update'); });

  post('ready');
})();
