$!verifyInfoWinFun
/* The start-raise rows of one product: grid, add/update/delete, verify, and in audit the flow buttons. */
(function () {
	var pcode = "#jesq($pcode)", poutcode = "#jesq($poutcode)";
	var isAudit = #if($isAudit)true#{else}false#end;
	var custTypes = {#foreach($k in $WANG_CUSTTYPE.keySet())"#jesq($k)": "#jesq($WANG_CUSTTYPE.get($k).value)"#if($foreach.hasNext),#end#end};
	var currNames = {#foreach($k in $currMap.keySet())"#jesq($k)": "#jesq($currMap.get($k).value)"#if($foreach.hasNext),#end#end};
	var instNames = {#foreach($m in $areaInsts)"#jesq($m.INST_ID)": "#jesq($m.INST_NAME)"#if($foreach.hasNext),#end#end};
	var flows = [#foreach($fl in $flows){ tooltip: "#jesq($fl.tooltip)", tableName: "#jesq($fl.tableName)", flowStat: "#jesq($fl.flowStat)" }#if($foreach.hasNext),#end#end];
	var keys = ['INSTCODE', 'CUSTYPE', 'PCODE', 'CURCODE'];
	var fields = ['PCODE', 'POUTCODE', 'INSTCODE', 'CUSTYPE', 'CURCODE', 'NMONEY', 'NMONEYRMB', 'NQUO', 'ACHECKSTAT', 'AFLOWSTAT', 'APATCHSTAT'];
	var labels = { PCODE: '产品代码', POUTCODE: '发起机构内部产品代码', INSTCODE: '机构', CUSTYPE: '客户类型', CURCODE: '币种',
		NMONEY: '起始募集金额', NMONEYRMB: '起始募集金额折人民币', NQUO: '起始募集份额' };

	var box = jes.el('fieldset', null, null, document.getElementById('app'));
	jes.el('legend', null, '起始募集信息：' + pcode + ' ' + poutcode, box);
	var bar = jes.el('p', null, null, box);
	var gridBox = jes.el('div', null, null, box);
	var pager = jes.el('p', null, null, box);
	var start = 0, limit = 20, checks = [];

	function load() {
		jes.get('listProStartRaises.ajax?f=WANG.0103', { 'f.PCODE:eq': pcode, start: start, limit: limit }, function (r) {
			gridBox.innerHTML = '';
			pager.innerHTML = '';
			checks = [];
			var rows = (r && r.datas) || [], shown = [];
			for (var i = 0; i < rows.length; i++) {
				var s = {};
				for (var k in rows[i]) s[k] = rows[i][k];
				s.INSTCODE = instNames[s.INSTCODE] || s.INSTCODE;
				s.CUSTYPE = custTypes[s.CUSTYPE] || s.CUSTYPE;
				s.CURCODE = currNames[s.CURCODE] || s.CURCODE;
				s.row = rows[i];
				shown.push(s);
			}
			var t = jes.grid(gridBox, fields, labels, shown, function (tr, s) {
				var td = document.createElement('td');
				tr.insertBefore(td, tr.firstChild);
				var cb = jes.el('input', { type: 'checkbox' }, null, td);
				cb.row = s.row;
				checks.push(cb);
			});
			t.firstChild.insertBefore(document.createElement('th'), t.firstChild.firstChild);
			jes.pager(pager, (r && r.total) || 0, start, limit, function (s) { start = s; load(); });
		});
	}
	function selected() { return jes.selected(checks); }
	function one() { return jes.one(checks); }
	function keyOf(row) {
		var kb = {};
		for (var i = 0; i < keys.length; i++) kb[keys[i]] = row[keys[i]] === undefined || row[keys[i]] === null ? '' : String(row[keys[i]]);
		return kb;
	}
	/* runs the form script of getProStartRaiseUpdatePage.do; the script may call reload() after saving */
	function run(script, reload) { eval(script); }
	function openForm(row, lookup) {
		var p = { PCODE: pcode, POUTCODE: poutcode };
		var cols = ['INSTCODE', 'CUSTYPE', 'CURCODE', 'NMONEY', 'NMONEYRMB', 'NQUO'];
		if (row) for (var i = 0; i < cols.length; i++) if (row[cols[i]] !== null && row[cols[i]] !== undefined) p[cols[i]] = row[cols[i]];
		if (lookup) { p.readOnly2 = true; p.hidden = true; }
		jes.get('getProStartRaiseUpdatePage.do?f=WANG.0103', p, function (s) { run(s, load); });
	}

	if (!isAudit) {
		jes.button('新增', function () { openForm(null, false); }, bar);
		jes.button('修改', function () { var r = one(); if (r) openForm(r, false); }, bar);
		jes.button('删除', function () {
			var r = one();
			if (r && confirm('确定删除该起始募集信息？')) jes.post('deleteProStartRaise.ajax?f=WANG.0103', keyOf(r), function (m) { alert(m); load(); });
		}, bar);
		jes.button('校验', function () {
			jes.post('batchVerify.ajax?f=WANG.0101', { tableName: 'WANG_PROINCEPTRAISE', keys: keys.join(',') }, function (n) {
				alert('校验完成，校验错误 ' + n + ' 条');
				load();
			});
		}, bar);
	} else {
		jes.button('查看', function () { var r = one(); if (r) openForm(r, true); }, bar);
	}
	jes.button('校验结果', function () {
		var r = one();
		if (!r) return;
		var kb = keyOf(r), v = [];
		for (var i = 0; i < keys.length; i++) v.push(kb[keys[i]]);
		verifyInfoWin('WANG_PROINCEPTRAISE', v.join(','));
	}, bar);
	for (var i = 0; i < flows.length; i++) (function (fl) {
		jes.button(fl.tooltip, function () {
			var s = selected(), kbs = [];
			for (var j = 0; j < s.length; j++) kbs.push(keyOf(s[j]));
			if (!kbs.length) { alert('请选择记录'); return; }
			jes.postJson('flowSwitch.ajax?f=WANG.0101', { tableName: fl.tableName, flowStat: fl.flowStat, kbs: kbs }, function (m) { alert(m); load(); });
		}, bar);
	})(flows[i]);
	jes.button('关闭', function () { box.parentNode.removeChild(box); if (typeof reload === 'function') reload(); }, bar);
	load();
})();
