/* 数据填报说明维护: search the fill-in descriptions by column name and edit one. */
(function () {
	var app = document.getElementById('app');
	jes.el('h3', null, '数据填报说明维护', app);
	var bar = jes.el('p', null, null, app);
	jes.el('label', null, '字段名称 ', bar);
	var name = jes.el('input', { name: 'columnname' }, null, bar);
	var msg = jes.el('p', null, '', app);
	var count = jes.el('p', null, '', app);
	var list = jes.el('div', null, null, app);
	var edit = jes.el('fieldset', null, null, app);
	var legend = jes.el('legend', null, '修改填报说明', edit);
	var text = jes.el('textarea', { rows: '5', cols: '80' }, null, edit);
	jes.el('br', null, null, edit);
	var columnId = null;

	/* query rows may carry their columns in either case */
	function col(row, c) {
		var v = row[c] !== undefined ? row[c] : row[c.toLowerCase()];
		return v === undefined || v === null ? '' : v;
	}
	function load() {
		jes.get('getToDataFillSm.ajax?f=*.S2222', { columnname: name.value }, function (r, x) {
			list.innerHTML = '';
			if (x.status !== 200) {
				count.textContent = '请求失败：HTTP ' + x.status;
				return;
			}
			var rows = [], datas = (r && r.datas) || [];
			for (var i = 0; i < datas.length; i++) {
				rows.push({ COLUMN_ID: col(datas[i], 'COLUMN_ID'), COLUNA_NAME: col(datas[i], 'COLUNA_NAME'), FILLSM: col(datas[i], 'FILLSM') });
			}
			count.textContent = '共 ' + ((r && r.total) || 0) + ' 条';
			var t = jes.grid(list, ['COLUMN_ID', 'COLUNA_NAME', 'FILLSM'], { COLUMN_ID: '字段标识', COLUNA_NAME: '字段名称', FILLSM: '填报说明' }, rows, function (tr, row) {
				var td = jes.el('td', null, null, tr);
				jes.button('修改', function () {
					columnId = row.COLUMN_ID;
					legend.textContent = '修改填报说明：' + row.COLUMN_ID + ' ' + row.COLUNA_NAME;
					text.value = row.FILLSM;
				}, td);
			});
			jes.el('th', null, '操作', t.rows[0]);
		});
	}
	jes.button('查询', load, bar);
	jes.button('保存', function () {
		if (columnId === null) {
			msg.textContent = '请先在列表中选择要修改的字段';
			return;
		}
		jes.post('updateFillSm.ajax?f=*.S3333', { columnId: columnId, val: text.value }, function (r, x) {
			msg.textContent = x.status === 200 ? String(r) : '请求失败：HTTP ' + x.status;
			if (x.status === 200) load();
		});
	}, edit);
	load();
})();
