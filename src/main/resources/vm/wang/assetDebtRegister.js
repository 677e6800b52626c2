$!onlineLogWindow
$!verifyInfoWinFun
/* 资产负债表 register / audit page: list, update page, verify, flows and the import. */
(function () {
	var title = #wangJs($title);
	var currDict = #wangDict($currDict);
	var queryHidden = '$!queryHidden' === 'true';
	var rigisterHidden = '$!rigisterHidden' === 'true';
	var auditHidden = '$!auditHidden' === 'true';
	var updateColumnHide = '$!updateColumnHide' === 'true';
	var lookColumnHide = '$!lookColumnHide' === 'true';
	var isRegister = '$!isRegister' === 'true';
	var ssId = #wangJs($ssId);
	var templateId = #wangJs($templateId);
	var start = 0, limit = 20, rows = [];
	var app = document.getElementById('app');
	jes.el('h3', null, title, app);

	function answer(r, x) {
		if (x && x.status !== 200) return '请求失败：HTTP ' + x.status;
		if (r && typeof r === 'object') return (String(r.success) === 'true' ? '成功' : '失败') + (r.msg ? '：' + r.msg : '');
		return r === undefined || r === null || r === '' ? '完成' : String(r);
	}
	function currName(code) {
		return currDict[code] ? code + ' ' + (currDict[code].value || '') : (code || '');
	}
	var currOptions = [];
	for (var c in currDict) currOptions.push({ key: c, value: currName(c) });

	var query = jes.form(app, [
		{ name: 'f.s.DTDATE:eq', label: '数据日期' },
		{ name: 'f.s.SZCCODE:eq', label: '资产池代码' },
		{ name: 'f.s.SCURCODE:eq', label: '币种', options: currOptions }
	]);
	query.inputs['f.s.DTDATE:eq'].type = 'date';
	jes.button('查询', function () { start = 0; load(); }, query);
	if (queryHidden) query.style.display = 'none';

	var bar = jes.el('p', null, null, app);
	var msg = jes.el('p', null, '', app);
	var list = jes.el('div', null, null, app);
	var pager = jes.el('p', null, null, app);

	/* the keys of a stat row, in the order the handlers build their where clause and data key from */
	function keyOf(row) {
		return { DTDATE: row.DTDATE, SZCCODE: row.SZCCODE, SCURCODE: row.SCURCODE };
	}
	function checked() {
		var keys = [];
		for (var i = 0; i < rows.length; i++) if (rows[i].box.checked) keys.push(keyOf(rows[i].row));
		if (!keys.length) msg.textContent = '请选择数据';
		return keys;
	}
	function openUpdate(row, canEdit) {
		jes.get('getAssetDebtUpdatePage.do?f=WANG.0104', { dtDate: row.DTDATE, szccode: row.SZCCODE, scurcode: row.SCURCODE, canEdit: canEdit, isRegister: isRegister }, function (s, x) {
			if (x.status === 200) window.eval(s);
			else msg.textContent = '打开失败：HTTP ' + x.status;
		});
	}
	function load() {
		var p = query.values();
		p.start = start;
		p.limit = limit;
		jes.get('listAssetDebts.ajax?f=WANG.0104', p, function (r, x) {
			list.innerHTML = '';
			pager.innerHTML = '';
			rows = [];
			if (x.status !== 200) {
				msg.textContent = '查询失败：HTTP ' + x.status;
				return;
			}
			var datas = (r && r.AssetDebts) || [], shown = [];
			for (var i = 0; i < datas.length; i++) {
				var d = datas[i], v = {};
				for (var k in d) v[k] = d[k];
				v.SCURCODE = currName(d.SCURCODE);
				v.data = d;
				shown.push(v);
			}
			var t = jes.grid(list, ['DTDATE', 'SZCCODE', 'SNAME', 'INSIDECODE', 'SCURCODE', 'CHECK_STAT', 'FLOW_STAT', 'PATCH_STAT'],
				{ DTDATE: '数据日期', SZCCODE: '资产池代码', SNAME: '资产池名称', INSIDECODE: '内部代码', SCURCODE: '币种', CHECK_STAT: '校验状态', FLOW_STAT: '流程状态', PATCH_STAT: '上报状态' },
				shown, function (tr, v) {
					var row = v.data, td = jes.el('td', null, null, tr);
					rows.push({ row: row, box: jes.el('input', { type: 'checkbox' }, null, td) });
					if (!updateColumnHide) jes.button('修改', function () { openUpdate(row, true); }, td);
					if (!lookColumnHide) jes.button('查看', function () { openUpdate(row, false); }, td);
					if (typeof verifyInfoWin === 'function') jes.button('校验信息', function () {
						verifyInfoWin('WANG_ASSETSDEBTS', row.DTDATE + ',' + row.SZCCODE + ',' + row.SCURCODE);
					}, td);
				});
			jes.el('th', null, '选择 / 操作', t.rows[0]);
			jes.pager(pager, (r && r.total) || 0, start, limit, function (s) { start = s; load(); });
		});
	}
	function flow(flowStat) {
		var kbs = checked();
		if (!kbs.length) return;
		jes.postJson('flowSwitchAssetDebt.ajax?f=WANG.0104', { flowStat: flowStat, kbs: kbs }, function (r, x) {
			msg.textContent = answer(r, x);
			load();
		});
	}

	if (!rigisterHidden) {
		jes.button('校验所选', function () {
			var keys = checked();
			if (!keys.length) return;
			jes.postJson('verifyAssetDebt.ajax?f=WANG.0104', keys, function (r, x) {
				msg.textContent = x.status === 200 ? '校验完成，错误数：' + r : '校验失败：HTTP ' + x.status;
				load();
			});
		}, bar);
	}
	if (!auditHidden) {
		jes.button('审核通过', function () { flow('3'); }, bar);
		jes.button('审核退回', function () { flow('2'); }, bar);
	}

	if (!rigisterHidden && templateId) {
		jes.importForm(app, ssId, templateId, null, function (r, x) {
			if (x.status === 200 && r && String(r.success) === 'true') {
				msg.textContent = '导入已开始';
				if (typeof onlineLogWindow === 'function') onlineLogWindow(r.msg);
			} else {
				msg.textContent = answer(r, x);
			}
		});
	}
	load();
})();
