/* 货币配置: the WANG_CURR entries (choose / unchoose) and the currency rates (list, add, update). */
(function () {
	var currs = #wangList($allCurrList);
	var app = document.getElementById('app');
	jes.el('h3', null, '货币配置', app);
	var msg = jes.el('p', null, '', app);
	var RATE_FIELDS = ['foreignCurr', 'foreignName', 'rateRaise', 'rateCash'];
	var RATE_LABELS = { foreignCurr: '币种代码', foreignName: '币种名称', rateRaise: '汇率(rateRaise)', rateCash: '汇率(rateCash)' };

	function answer(r, x) {
		if (x && x.status !== 200) return '请求失败：HTTP ' + x.status;
		if (r && typeof r === 'object') return (String(r.success) === 'true' ? '成功' : '失败') + (r.msg ? '：' + r.msg : '');
		return r === undefined || r === null || r === '' ? '完成' : String(r);
	}
	/* dictionary rows may carry their columns in either case */
	function pick(row, a, b) {
		return row[a] !== undefined && row[a] !== null && row[a] !== '' ? row[a] : (row[b] === undefined ? '' : row[b]);
	}

	jes.el('h4', null, '币种', app);
	var currBox = jes.el('div', null, null, app);
	function drawCurrs() {
		currBox.innerHTML = '';
		var rows = [];
		for (var i = 0; i < currs.length; i++) {
			rows.push({ key: pick(currs[i], 'key', 'DICT_KEY'), value: pick(currs[i], 'value', 'DICT_VALUE'), v1: pick(currs[i], 'v1', 'V1'), entry: currs[i] });
		}
		var t = jes.grid(currBox, ['key', 'value', 'v1'], { key: '代码', value: '名称', v1: '已选择' }, rows, function (tr, row) {
			var td = jes.el('td', null, null, tr);
			var flag = row.v1 === 'Y' ? 'N' : 'Y';
			jes.button(flag === 'Y' ? '选择' : '取消选择', function () {
				jes.post('chooseCurr.ajax?f=WANG.0001.changeChoose', { id: row.key, name: row.value, v1: flag }, function (r, x) {
					msg.textContent = answer(r, x);
					if (x.status === 200) {
						row.entry.v1 = flag;
						row.entry.V1 = flag;
					}
					drawCurrs();
					loadRates();
				});
			}, td);
		});
		jes.el('th', null, '操作', t.rows[0]);
	}

	jes.el('h4', null, '汇率', app);
	var rateBox = jes.el('div', null, null, app);
	function loadRates() {
		jes.get('getCurrRate.ajax?f=wang.0001.getCurrRate', null, function (rows) {
			rateBox.innerHTML = '';
			var t = jes.grid(rateBox, RATE_FIELDS, RATE_LABELS, rows && rows.length !== undefined ? rows : [], function (tr, row) {
				var td = jes.el('td', null, null, tr);
				jes.button('修改', function () {
					for (var i = 0; i < RATE_FIELDS.length; i++) {
						var v = row[RATE_FIELDS[i]];
						updateForm.inputs[RATE_FIELDS[i]].value = v === undefined || v === null ? '' : v;
					}
				}, td);
			});
			jes.el('th', null, '操作', t.rows[0]);
		});
	}

	function fields(readOnlyCurr) {
		var list = [];
		for (var i = 0; i < RATE_FIELDS.length; i++) {
			list.push({ name: RATE_FIELDS[i], label: RATE_LABELS[RATE_FIELDS[i]], readOnly: readOnlyCurr && i === 0 });
		}
		return list;
	}
	jes.el('h4', null, '新增汇率', app);
	var addForm = jes.form(app, fields(false));
	jes.button('新增', function () {
		jes.post('addCurrRate.ajax?f=wang.0001.addCurrRage', addForm.values(), function (r, x) {
			msg.textContent = answer(r, x);
			loadRates();
		});
	}, addForm);

	jes.el('h4', null, '修改汇率（在汇率表中点“修改”）', app);
	var updateForm = jes.form(app, fields(true));
	jes.button('保存修改', function () {
		jes.post('updateCurrRate.ajax?f=wang.0001.updateCurrRate', updateForm.values(), function (r, x) {
			msg.textContent = answer(r, x);
			loadRates();
		});
	}, updateForm);

	drawCurrs();
	loadRates();
})();
