$!onlineLogWindow
$!verifyInfoWinFun
/* The list page of assets pools, products and start raise: query, paged grid and the buttons its flags allow. */
(function () {
	var app = document.getElementById('app');
	var title = "#jesq($title)";
	var storeUrl = "#jesq($registerStoreUrl)";
	var viewFields = [#foreach($f in $viewFields)"#jesq($f)"#if($foreach.hasNext),#end#end];
	var fieldsMap = #jesMap($fieldsMap);
	var columns = #jesList($columns);
	var baseTableName = "#jesq($baseTableName)", baseKey = "#jesq($baseKey)";
	var updatePage = "#jesq($getUpdatePage)", deleteUrl = "#jesq($deleteUrl)";
	var termTableName = "#jesq($termTableName)", termKey = "#jesq($termKey)";
	var isStartRaiseAudit = #if($isStartRaiseAudit)true#{else}false#end;
	var hide = {
		toolbar: #if($toolbarHidden)true#{else}false#end,
		query: #if($queryHidden)true#{else}false#end,
		register: #if($registerHidden)true#{else}false#end,
		audit: #if($auditHidden)true#{else}false#end,
		update: #if($updateHidden)true#{else}false#end,
		lookup: #if($lookupHidden)true#{else}false#end,
		termUpdate: #if($termUpdateHidden)true#{else}false#end,
		termLookup: #if($termlookupHidden)true#{else}false#end,
		productTerm: #if($termlookupPruductHidden)true#{else}false#end,
		startRaise: #if($startRaisehidden)true#{else}false#end
	};
	var flows = [#foreach($fl in $flows){ tooltip: "#jesq($fl.tooltip)", tableName: "#jesq($fl.tableName)", flowStat: "#jesq($fl.flowStat)", isBase: #if($fl.isBase)true#{else}false#end }#if($foreach.hasNext),#end#end];

	jes.el('h3', null, title, app);
	var query = null;
	if (!hide.query && columns.length) {
		var qf = [];
		for (var i = 0; i < columns.length; i++) {
			var c = columns[i];
			qf.push({ name: 'f.' + (c.prefix ? c.prefix + '.' : '') + c.code + ':eq', label: c.name });
		}
		query = jes.form(app, qf);
		for (var i = 0; i < columns.length; i++) {
			if (columns[i].type === 'date') query.inputs[qf[i].name].placeholder = 'YYYY-MM-DD';
		}
		query.onsubmit = function () { start = 0; load(); return false; };
		jes.button('查询', function () { start = 0; load(); }, query);
	}
	var bar = jes.el('p', null, null, app);
	var gridBox = jes.el('div', null, null, app);
	var pager = jes.el('p', null, null, app);
	var start = 0, limit = 20, checks = [];

	function load() {
		var params = query ? query.values() : {};
		params.start = start;
		params.limit = limit;
		jes.get(storeUrl, params, function (r) {
			gridBox.innerHTML = '';
			pager.innerHTML = '';
			checks = [];
			var rows = (r && r.datas) || [];
			var t = jes.grid(gridBox, viewFields, fieldsMap, rows, function (tr, row) {
				var td = document.createElement('td');
				tr.insertBefore(td, tr.firstChild);
				var cb = jes.el('input', { type: 'checkbox' }, null, td);
				cb.row = row;
				checks.push(cb);
			});
			t.firstChild.insertBefore(document.createElement('th'), t.firstChild.firstChild);
			jes.pager(pager, (r && r.total) || 0, start, limit, function (s) { start = s; load(); });
		});
	}
	function selected() { return jes.selected(checks); }
	function one() { return jes.one(checks); }
	/* runs a form script from a get...Page.do handler; the script may call reload() after saving */
	function run(script, reload) { eval(script); }
	function openPage(url, params) { jes.get(url, params, function (s) { run(s, load); }); }
	function term(row, readOnly) {
		if (!hide.productTerm) {
			openPage('getProductTermUpdatePage.do?f=WANG.0102', readOnly ? { baseKey: row[baseKey], readOnly: true, hidden: true } : { baseKey: row[baseKey] });
			return;
		}
		var box = jes.el('fieldset', null, null, app);
		jes.el('legend', null, '终止信息：' + row[baseKey], box);
		var f = jes.form(box, [{ name: termKey, label: fieldsMap[termKey] || termKey, value: row[termKey], readOnly: readOnly }]);
		f.onsubmit = function () { return false; };
		f.inputs[termKey].placeholder = 'YYYY-MM-DD';
		if (!readOnly) jes.button('保存', function () {
			var t = {};
			t[baseKey] = String(row[baseKey]);
			t[termKey] = f.values()[termKey];
			if (!t[termKey]) { alert('请填写' + (fieldsMap[termKey] || termKey)); return; }
			jes.postJson('insertTermInfo.ajax?f=WANG.0101', { tableName: termTableName, baseKey: baseKey, term: t }, function (m) {
				alert(m);
				box.parentNode.removeChild(box);
				load();
			});
		}, box);
		jes.button('关闭', function () { box.parentNode.removeChild(box); }, box);
	}

	if (!hide.toolbar) {
		if (!hide.register && updatePage) jes.button('登记', function () { openPage(updatePage, {}); }, bar);
		if (!hide.update && updatePage) jes.button('修改', function () {
			var r = one();
			if (r) openPage(updatePage, { baseKey: r[baseKey] });
		}, bar);
		if (!hide.lookup && updatePage) jes.button('查看', function () {
			var r = one();
			if (r) openPage(updatePage, { baseKey: r[baseKey], readOnly: true, hidden: true });
		}, bar);
		if (!hide.register && deleteUrl) jes.button('删除', function () {
			var r = one();
			if (r && confirm('确定删除 ' + r[baseKey] + ' ？')) jes.post(deleteUrl, { baseKey: r[baseKey] }, function (m) { alert(m); load(); });
		}, bar);
		if (!hide.register && baseTableName) jes.button('校验', function () {
			jes.post('batchVerify.ajax?f=WANG.0101', { tableName: baseTableName, keys: baseKey }, function (n) {
				alert('校验完成，校验错误 ' + n + ' 条');
				load();
			});
		}, bar);
		if (!hide.audit && baseTableName && typeof verifyInfoWin === 'function') jes.button('校验结果', function () {
			var r = one();
			if (r) verifyInfoWin(baseTableName, r[baseKey]);
		}, bar);
		if (!hide.termUpdate && termTableName) jes.button('终止', function () {
			var r = one();
			if (r) term(r, false);
		}, bar);
		if (!hide.termLookup && termTableName) jes.button('终止查看', function () {
			var r = one();
			if (r) term(r, true);
		}, bar);
		if (!hide.audit) for (var i = 0; i < flows.length; i++) (function (fl) {
			jes.button(fl.tooltip, function () {
				var s = selected(), kbs = [];
				for (var j = 0; j < s.length; j++) {
					if (!fl.isBase && !s[j][termKey]) continue;
					var kb = {};
					kb[baseKey] = String(s[j][baseKey]);
					kbs.push(kb);
				}
				if (!kbs.length) { alert(fl.isBase ? '请选择记录' : '请选择有终止信息的记录'); return; }
				jes.postJson('flowSwitch.ajax?f=WANG.0101', { tableName: fl.tableName, flowStat: fl.flowStat, kbs: kbs }, function (m) { alert(m); load(); });
			}, bar);
		})(flows[i]);
		if (!hide.startRaise) {
			jes.button('起始募集信息', function () {
				var r = one();
				if (r) openPage('getProStartRaisePage.do?f=WANG.0103', { pcode: r.PCODE, poutcode: r.POUTCODE || '', isAudit: isStartRaiseAudit });
			}, bar);
			jes.button('起始募集统计', function () {
				var r = one();
				if (r) openPage('getRaiseStatisticsPage.do?f=WANG.0103', { pcode: r.PCODE });
			}, bar);
			var states = isStartRaiseAudit ? [['批量通过', 'auditYes'], ['批量退回', 'auditNo']] : [['批量提交', 'commit']];
			for (var i = 0; i < states.length; i++) (function (st) {
				jes.button(st[0], function () {
					var s = selected(), codes = [];
					for (var j = 0; j < s.length; j++) codes.push(s[j].PCODE);
					if (!codes.length) { alert('请选择记录'); return; }
					jes.post('batchHandle.ajax?f=WANG.B0001', { pcode: codes.join(','), state: st[1] }, function (m) { alert(m); load(); });
				}, bar);
			})(states[i]);
		}
	}
	load();
})();
