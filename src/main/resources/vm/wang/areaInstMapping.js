/* 区域与机构对应关系设置: the area tree (areas with their mapped institutions) and the institution tree. */
(function () {
	var app = document.getElementById('app');
	var area = null, inst = null;
	jes.el('h3', null, '区域与机构对应关系设置', app);
	var msg = jes.el('p', null, '', app);
	var picked = jes.el('p', null, '', app);
	var bar = jes.el('p', null, null, app);
	var table = jes.el('table', null, null, app);
	var tr = jes.el('tr', null, null, table);
	var left = jes.el('td', { valign: 'top' }, null, tr);
	var right = jes.el('td', { valign: 'top' }, null, tr);

	function answer(r, x) {
		if (x && x.status !== 200) return '请求失败：HTTP ' + x.status;
		if (r && typeof r === 'object') return (String(r.success) === 'true' ? '成功' : '失败') + (r.msg ? '：' + r.msg : '');
		return r === undefined || r === null || r === '' ? '完成' : String(r);
	}
	/* the children of a tree or node; a top-level array is its own list */
	function nodes(d) {
		if (Object.prototype.toString.call(d) === '[object Array]') return d;
		return (d && d.children) || [];
	}
	function draw(parent, list, onNode) {
		var ul = jes.el('ul', null, null, parent);
		for (var i = 0; i < list.length; i++) {
			var li = jes.el('li', null, null, ul);
			onNode(li, list[i]);
			if (nodes(list[i]).length) draw(li, nodes(list[i]), onNode);
		}
	}
	function showPicked() {
		picked.textContent = '区域：' + (area ? area.text : '') + '　机构：' + (inst ? inst.text : '');
	}
	function areaNode(li, n) {
		if (String(n.id).indexOf('area_') === 0) {
			var r = jes.el('input', { type: 'radio', name: 'area' }, null, li);
			r.onclick = function () { area = n; showPicked(); };
			jes.el('span', null, ' ' + n.text, li);
		} else {
			jes.el('span', null, n.text + (n.c1 ? '（' + n.c1 + '）' : '') + ' ', li);
			jes.button('删除', function () {
				if (!confirm('删除机构 ' + n.text + ' 的对应关系？')) return;
				jes.post('deleteInst.ajax?f=WANG.0006', { inst_id: n.id }, function (r, x) {
					msg.textContent = String(r) === '1' ? '删除成功' : (String(r) === '-1' ? '没有可删除的对应关系' : answer(r, x));
					load();
				});
			}, li);
		}
	}
	function instNode(li, n) {
		var r = jes.el('input', { type: 'radio', name: 'inst' }, null, li);
		r.onclick = function () { inst = n; showPicked(); };
		jes.el('span', null, ' ' + n.text, li);
	}
	function load() {
		area = null;
		inst = null;
		showPicked();
		jes.get('getAreaInstTree.ajax?f=WANG.0006', null, function (d) {
			left.innerHTML = '';
			jes.el('h4', null, '区域', left);
			draw(left, nodes(d), areaNode);
		});
		jes.get('getInstsTree.ajax?f=WANG.0006', null, function (d) {
			right.innerHTML = '';
			jes.el('h4', null, '机构', right);
			draw(right, nodes(d), instNode);
		});
	}
	jes.button('添加对应关系', function () {
		if (!area || !inst) {
			msg.textContent = '请选择一个区域和一个机构';
			return;
		}
		jes.post('addRelation.ajax?f=WANG.0006', { area_id: area.id, inst_id: inst.id, inst_name: inst.text }, function (r, x) {
			msg.textContent = answer(r, x);
			load();
		});
	}, bar);
	jes.button('刷新', load, bar);
	load();
})();
