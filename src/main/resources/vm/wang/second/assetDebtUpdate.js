$!verifyInfoWinFun
$!fillMemoWin
/* 资产负债表 of one asset pool, date and currency: the balance of each data type, initialise and save. */
(function () {
	var title = #wangJs($title);
	var dtDate = #wangJs($dtDate), szccode = #wangJs($szccode), scurcode = #wangJs($scurcode);
	var currRate = parseFloat(#wangJs($currRate));
	var canEdit = '$!canEdit' === 'true';
	var isRegister = '$!isRegister' === 'true';
	var dataTypes = #wangDict($dataTypeCname);
	var box = jes.el('fieldset', null, null, document.getElementById('app'));
	jes.el('legend', null, title, box);
	jes.el('p', null, '汇率：' + (isNaN(currRate) ? '' : currRate), box);
	var bar = jes.el('p', null, null, box);
	var msg = jes.el('p', null, '', box);
	var list = jes.el('div', null, null, box);
	var where = { dtDate: dtDate, szccode: szccode, scurcode: scurcode };

	function text(v) {
		return v === undefined || v === null ? '' : String(v);
	}
	function typeName(t) {
		return dataTypes[t] ? text(dataTypes[t].value) : text(t);
	}
	function line(table, row) {
		var tr = jes.el('tr', null, null, table);
		jes.el('td', null, typeName(row.DATATYPE), tr);
		jes.el('td', null, text(row.TYPESM), tr);
		var bal = jes.el('input', { name: 'NQMBALANCE' }, null, jes.el('td', null, null, tr));
		var rmb = jes.el('input', { name: 'NQMBALANCERMB' }, null, jes.el('td', null, null, tr));
		bal.value = text(row.NQMBALANCE);
		rmb.value = text(row.NQMBALANCERMB);
		bal.disabled = rmb.disabled = !canEdit;
		bal.onchange = function () {
			var v = parseFloat(bal.value);
			if (!isNaN(v) && !isNaN(currRate)) rmb.value = String(Math.round(v * currRate * 10000) / 10000);
		};
		jes.el('td', null, text(row.CHECK_STAT), tr);
		jes.el('td', null, text(row.FLOW_STAT), tr);
		var td = jes.el('td', null, null, tr);
		if (canEdit) jes.button('保存', function () {
			jes.post('saveOneAssetDebtBalance.ajax?f=WANG.0104', {
				DTDATE: row.DTDATE, SZCCODE: row.SZCCODE, SCURCODE: row.SCURCODE, DATATYPE: row.DATATYPE,
				NQMBALANCE: bal.value, NQMBALANCERMB: rmb.value
			}, function (r, x) {
				msg.textContent = x.status === 200 && String(r) === '1' ? typeName(row.DATATYPE) + ' 保存成功' : '保存失败：HTTP ' + x.status + ' ' + text(r);
			});
		}, td);
	}
	function load() {
		jes.get('listAssetDebtsByCurr.ajax?f=WANG.0104', where, function (rows, x) {
			list.innerHTML = '';
			if (x.status !== 200 || !rows || rows.length === undefined) {
				msg.textContent = '查询失败：HTTP ' + x.status;
				return;
			}
			var table = jes.el('table', { border: '1', cellspacing: '0', cellpadding: '3' }, null, list);
			var h = jes.el('tr', null, null, table);
			var heads = ['数据类型', '填报说明', '期末余额', '期末余额折人民币', '校验状态', '流程状态', '操作'];
			for (var i = 0; i < heads.length; i++) jes.el('th', null, heads[i], h);
			for (var j = 0; j < rows.length; j++) line(table, rows[j]);
			if (!rows.length) jes.el('p', null, '没有数据' + (canEdit && isRegister ? '，请先初始化' : ''), list);
		});
	}

	if (canEdit && isRegister) jes.button('初始化', function () {
		if (!confirm('初始化将清除本币种已填的数据，继续？')) return;
		jes.post('initAssetDebt.ajax?f=WANG.0104', where, function (r, x) {
			msg.textContent = x.status === 200 ? text(r) : '初始化失败：HTTP ' + x.status;
			load();
		});
	}, bar);
	if (typeof verifyInfoWin === 'function') jes.button('校验信息', function () {
		verifyInfoWin('WANG_ASSETSDEBTS', dtDate + ',' + szccode + ',' + scurcode);
	}, bar);
	jes.button('关闭', function () { box.parentNode.removeChild(box); }, bar);
	load();
})();
