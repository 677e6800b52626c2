/* fillMemoWin(title, value, onOk): a text box for a remark; onOk(text) gets the text when confirmed. */
function fillMemoWin(title, value, onOk) {
	var box = jes.el('fieldset', null, null, document.getElementById('app'));
	jes.el('legend', null, title || '备注', box);
	var text = jes.el('textarea', { rows: '4', cols: '60' }, null, box);
	text.value = value || '';
	jes.el('br', null, null, box);
	jes.button('确定', function () {
		box.parentNode.removeChild(box);
		if (onOk) onOk(text.value);
	}, box);
	jes.button('取消', function () { box.parentNode.removeChild(box); }, box);
	return box;
}
