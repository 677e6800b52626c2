/* Small helpers shared by the page templates: requests, elements, a grid and a form. */
var jes = {
	query: function (params) {
		var s = [];
		for (var k in params) {
			if (params[k] !== undefined && params[k] !== null) s.push(encodeURIComponent(k) + '=' + encodeURIComponent(params[k]));
		}
		return s.join('&');
	},
	send: function (method, url, body, type, cb) {
		var x = new XMLHttpRequest();
		x.open(method, url, true);
		if (type) x.setRequestHeader('Content-Type', type);
		x.onload = function () {
			var v = x.responseText;
			try { v = JSON.parse(v); } catch (e) { }
			if (cb) cb(v, x);
		};
		x.send(body);
	},
	get: function (url, params, cb) {
		var q = jes.query(params || {});
		jes.send('GET', url + (q ? (url.indexOf('?') < 0 ? '?' : '&') + q : ''), null, null, cb);
	},
	post: function (url, params, cb) {
		jes.send('POST', url, jes.query(params || {}), 'application/x-www-form-urlencoded; charset=UTF-8', cb);
	},
	postJson: function (url, obj, cb) {
		jes.send('POST', url, JSON.stringify(obj), 'application/json; charset=UTF-8', cb);
	},
	el: function (tag, attrs, text, parent) {
		var e = document.createElement(tag);
		for (var k in (attrs || {})) e.setAttribute(k, attrs[k]);
		if (text !== undefined && text !== null) e.appendChild(document.createTextNode(text));
		if (parent) parent.appendChild(e);
		return e;
	},
	button: function (text, onclick, parent) {
		var b = jes.el('button', { type: 'button' }, text, parent);
		b.onclick = onclick;
		return b;
	},
	/* rows: list of objects; fields: keys shown; labels: key -> header; onRow(tr, row) optional */
	grid: function (parent, fields, labels, rows, onRow) {
		var t = jes.el('table', { border: '1', cellspacing: '0', cellpadding: '3' }, null, parent);
		var h = jes.el('tr', null, null, t);
		for (var i = 0; i < fields.length; i++) jes.el('th', null, (labels && labels[fields[i]]) || fields[i], h);
		for (var r = 0; r < (rows || []).length; r++) {
			var tr = jes.el('tr', null, null, t);
			for (var j = 0; j < fields.length; j++) {
				var v = rows[r][fields[j]];
				jes.el('td', null, v === undefined || v === null ? '' : String(v), tr);
			}
			if (onRow) onRow(tr, rows[r]);
		}
		return t;
	},
	/* "共 N 条" and previous/next buttons; go(newStart) loads that page */
	pager: function (parent, total, start, limit, go) {
		jes.el('span', null, '共 ' + total + ' 条 ', parent);
		if (start > 0) jes.button('上一页', function () { go(Math.max(0, start - limit)); }, parent);
		if (start + limit < total) jes.button('下一页', function () { go(start + limit); }, parent);
	},
	/* the rows of the checked boxes (each box holds its row in .row); one() wants exactly one */
	selected: function (checks) {
		var s = [];
		for (var i = 0; i < checks.length; i++) if (checks[i].checked) s.push(checks[i].row);
		return s;
	},
	one: function (checks) {
		var s = jes.selected(checks);
		if (s.length !== 1) { alert('请选择一条记录'); return null; }
		return s[0];
	},
	/* the import form of wangImportReport.do; done(answer, xhr) gets the thread id (answer.msg) or the error */
	importForm: function (parent, ssId, templateId, dataDate, done) {
		var imp = jes.el('form', { method: 'post', enctype: 'multipart/form-data' }, null, parent);
		jes.el('h4', null, '导入', imp);
		jes.el('input', { type: 'hidden', name: 'ssId', value: ssId }, null, imp);
		jes.el('input', { type: 'hidden', name: 'templateId', value: templateId }, null, imp);
		var ip = jes.el('p', null, null, imp);
		jes.el('label', null, '文件 ', ip);
		jes.el('input', { type: 'file', name: 'file' }, null, ip);
		ip = jes.el('p', null, null, imp);
		jes.el('label', null, '机构代码 ', ip);
		jes.el('input', { name: 'bankId' }, null, ip);
		ip = jes.el('p', null, null, imp);
		jes.el('label', null, '数据日期 ', ip);
		jes.el('input', { type: 'date', name: 'dataDate' }, null, ip).value = dataDate || '';
		ip = jes.el('p', null, null, imp);
		jes.el('label', null, '导入方式 ', ip);
		var op = jes.el('select', { name: 'opType' }, null, ip);
		var OPS = [['add', '新增'], ['update', '更新'], ['merge', '合并'], ['replace', '替换']];
		for (var i = 0; i < OPS.length; i++) jes.el('option', { value: OPS[i][0] }, OPS[i][1], op);
		jes.el('label', null, ' 导入时校验 ', ip);
		var dc = jes.el('select', { name: 'dataCheck' }, null, ip);
		jes.el('option', { value: 'Y' }, '是', dc);
		jes.el('option', { value: 'N' }, '否', dc);
		jes.button('导入', function () {
			jes.send('POST', 'wangImportReport.do?f=*.WANG0201', new FormData(imp), null, done);
		}, imp);
		return imp;
	},
	/* fields: [{name, label, value, options:[{key,value}], readOnly}] -> a form whose values() gives name -> value */
	form: function (parent, fields) {
		var f = jes.el('form', null, null, parent), inputs = {};
		for (var i = 0; i < fields.length; i++) {
			var d = fields[i], p = jes.el('p', null, null, f);
			jes.el('label', null, (d.label || d.name) + ' ', p);
			var inp;
			if (d.options) {
				inp = jes.el('select', { name: d.name }, null, p);
				jes.el('option', { value: '' }, '', inp);
				for (var k = 0; k < d.options.length; k++) jes.el('option', { value: d.options[k].key }, d.options[k].value, inp);
			} else {
				inp = jes.el('input', { name: d.name }, null, p);
			}
			if (d.value !== undefined && d.value !== null) inp.value = d.value;
			if (d.readOnly) inp.disabled = true;
			inputs[d.name] = inp;
		}
		f.values = function () {
			var v = {};
			for (var n in inputs) v[n] = inputs[n].value;
			return v;
		};
		f.inputs = inputs;
		return f;
	}
};
