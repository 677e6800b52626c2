/* 资金资产统计: the ten figures of statisticsCapitalAssets.ajax for a month. */
(function () {
	var app = document.getElementById('app');
	jes.el('h3', null, '资金资产统计', app);
	var bar = jes.el('p', null, null, app);
	jes.el('label', null, '数据日期 ', bar);
	var date = jes.el('input', { type: 'date', name: 'dataDate' }, null, bar);
	var msg = jes.el('p', null, '', app);
	var list = jes.el('div', null, null, app);

	function col(row, c) {
		var v = row[c] !== undefined ? row[c] : row[c.toLowerCase()];
		return v === undefined || v === null ? '' : v;
	}
	jes.button('统计', function () {
		if (!date.value) {
			msg.textContent = '请输入数据日期';
			return;
		}
		msg.textContent = '';
		list.innerHTML = '';
		jes.get('statisticsCapitalAssets.ajax?f=WANG.0301', { dataDate: date.value }, function (r, x) {
			if (x.status !== 200 || !r || r.length === undefined) {
				msg.textContent = '统计失败：HTTP ' + x.status;
				return;
			}
			var rows = [];
			for (var i = 0; i < r.length; i++) rows.push({ ITEM: col(r[i], 'ITEM'), STATIS: col(r[i], 'STATIS') });
			jes.grid(list, ['ITEM', 'STATIS'], { ITEM: '统计项', STATIS: '数值' }, rows);
		});
	}, bar);
})();
